/**
 * The game's record store; record ids are the ones the phone's store gives, from 1 up.
 */
public class RecordStore {

	private javax.microedition.rms.RecordStore store;

	public RecordStore(String name) {
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// null while the record does not exist or holds nothing yet.
	public byte[] readRecord(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			// This also returns null when the store could not be opened.
			return null;
		}
	}

	// Records below id that do not exist yet are added empty first.
	public void writeRecord(int id, byte[] data) {
		try {
			// The store hands out ids in order. Adding empty records until the next id is past id
			// guarantees that record id exists before setRecord.
			while (store.getNextRecordID() <= id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
