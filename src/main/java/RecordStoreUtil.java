/*
 * Keeps one byte array per named RMS store as record 1, opening the store (creating it if absent)
 * and closing it in finally.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
	public static final void saveRecord(byte[] recordData, String recordName) {
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(recordName, true);

			// A store with a record already is overwritten at id 1; an empty store gets its first
			// record, which RMS numbers 1.
			if (record.getNumRecords() > 0) {
				record.setRecord(1, recordData, 0, recordData.length);
			} else {
				record.addRecord(recordData, 0, recordData.length);
			}
		} catch (Exception ex) {
		} finally {
			close(record);
		}
	}

	/** Closes a store that was opened; null or a failing close is passed over. */
	static final void close(RecordStore record) {
		try {
			record.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public static final byte[] loadRecord(String recordName) {
		byte[] recordData = null;
		RecordStore record = null;

		try {
			record = RecordStore.openRecordStore(recordName, true);
			// On a newly created, empty store this throws, so null is returned.
			recordData = record.getRecord(1);
		} catch (Exception ex) {
			String exceptionMessage = "Exception: " + ex.getMessage();
			System.out.println(exceptionMessage);
		} finally {
			close(record);
		}

		return recordData;
	}
}
