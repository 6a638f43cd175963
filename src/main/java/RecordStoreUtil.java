import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
	/**
	 * Each store holds one record at id 1. It is overwritten if any record exists, else added as
	 * the store's first. Errors are dropped.
	 */
	public static final void saveRecord(byte[] recordData, String recordName) {
		try {
			RecordStore record = RecordStore.openRecordStore(recordName, true);

			if (record.getNumRecords() > 0) {
				record.setRecord(1, recordData, 0, recordData.length);
			} else {
				record.addRecord(recordData, 0, recordData.length);
			}

			record.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public static final byte[] loadRecord(String recordName) {
		byte[] recordData = null;

		try {
			RecordStore record = RecordStore.openRecordStore(recordName, true);
			// A new empty store has no record 1, so this throws and null is returned.
			recordData = record.getRecord(1);
			record.closeRecordStore();
		} catch (Exception ex) {
			String exceptionMessage = "Exception: " + ex.getMessage();
			System.out.println(exceptionMessage);
		}

		return recordData;
	}
}
