import javax.microedition.rms.RecordStore;

public final class HighScoreTable {
	private String recordStoreName = "BDHab";
	
	//Encoded player names of the table entries
	public static int[][] nameCodes = {
		ResourceLoader.encodeText("Ace", true),
		ResourceLoader.encodeText("Blaze", true),
		ResourceLoader.encodeText("Comet", true),
		ResourceLoader.encodeText("Dash", true),
		ResourceLoader.encodeText("Ember", true),
		ResourceLoader.encodeText("Flint", true),
		ResourceLoader.encodeText("Gale", true),
		ResourceLoader.encodeText("Hawk", true),
		ResourceLoader.encodeText("Ion", true),
		ResourceLoader.encodeText("Jet", true)
	};
	
	//Array to hold current highScores
	public static String scores[] = {
		"100",
		"90",
		"80",
		"70",
		"60",
		"50",
		"40",
		"30",
		"20",
		"10"
	};
	
	public HighScoreTable() {
		loadScores();
	}
	
	/**
	 * Load the highscores from the record store. If the store does not
	 * hold a full table the default high scores are kept
	 * @return true on success, false on errors
	 */
	private boolean loadScores() {
		RecordStore recordStore = null;
		
		//getNumRecords() of the record store to find any stored scores
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName,false);
		} catch(Exception e) {
			return false;
		}
		int scoresUsed = 0;
		try {
			scoresUsed = recordStore.getNumRecords();
		} catch(Exception e) {
			return false;
		}
		
		//create byte array for records and load any stored highScores
		byte[] record = new byte[13];
		// Records are loaded only when there is exactly one per table entry; otherwise the
		// defaults stay.
		if(scoresUsed == scores.length) {
			try {
				for (int i=0; i < scoresUsed; i++) {
					// Record IDs start at 1. If a record fails to load, the entries read before it
					// keep their new values.
					recordStore.getRecord(i+1, record, 0);
					nameCodes[i] = new int[8];
					for(int j=0; j<8; j++) {
						nameCodes[i][j] = record[j] & 0xFF;
					}
					// The five digit bytes are joined as decimal text and then parsed, so
					// 0,0,1,2,3 gives "00123", which becomes "123".
					scores[i] = ""+Integer.parseInt(""+record[8]+record[9]+record[10]+record[11]+record[12]);
				} 
			} catch (Exception e) {
				try {
					recordStore.closeRecordStore();
				} catch(Exception closeError) {}
				return false;
			}
		}
		
		try {
			recordStore.closeRecordStore();
		}catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Build up the byte arrays for the recordstore,
	 * byte 0-7 encoded player name
	 * byte 8-12 score digits
	 * @return true on success, false otherwise.
	 */
	public final boolean saveScores() {
		try {
			// After this delete, the reopened store is normally empty and takes the addRecord
			// branch. setRecord is used only if the delete failed.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch(Exception e) {
			//this exception is caught in case the record store does not
			//exist and we try to delete it
		}
		
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
		} catch(Exception e) {
			return false;
		}
		byte[][] records = new byte[scores.length][13];
		int score;
		for(int i=0; i < scores.length; i++) {
			score = Integer.parseInt(scores[i]);
			//put nameCode in byte[]
			for(int j=0;j<8;j++) {
				// Names shorter than 8 codes are padded with 0xFF, which loads back as 255. Codes
				// past the eighth are dropped.
				if(j >= nameCodes[i].length) {
					records[i][j] = (byte) 0xFF;
				} else {
					// The byte cast keeps only the low 8 bits, so 0x12345 is stored as 0x45. Codes
					// above 255 therefore do not load back unchanged.
					int highPart = (nameCodes[i][j] & 0xFFFFFF) >> 16;
					records[i][j] = (byte) (nameCodes[i][j]- (highPart << 16));
				}
			}
			
			//put score in byte[]
			records[i][8] = (byte) (score/10000);
			score = score%10000;
			records[i][9] = (byte) (score/1000);
			score = score%1000;
			records[i][10] = (byte) (score/100);
			score = score%100;
			records[i][11] = (byte) (score/10);
			score = score%10;
			records[i][12] = (byte) score;
		}
		
		int scoresUsed = 0;
		try {
			scoresUsed = recordStore.getNumRecords();
		} catch(Exception e) {
			return false;
		}
		if(scoresUsed == 0) {
			try {
				for(int i=0; i < records.length; i++) {
					recordStore.addRecord(records[i], 0, records[i].length);
				}
			} catch(Exception e) {
				try {
					recordStore.closeRecordStore();
				} catch(Exception closeError) {}
				return false;
			}
		} else {
			try {
				for(int i=0; i < records.length; i++) {
					recordStore.setRecord(i+1, records[i], 0, records[i].length);
				}
			} catch(Exception e) {
				try {
					recordStore.closeRecordStore();
				} catch(Exception closeError) {}
				return false;
			}
		}
		
		try {
			recordStore.closeRecordStore();
		}catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks if the passed score is high enough to enter the high score table
	 * @param score The score to check
	 * @return boolean true of the score is high enough
	 */
	public static boolean isHighScore(int score) {
		// The table is kept highest first, so the last entry is the lowest one. A score equal to
		// it qualifies.
		if(score >= Integer.parseInt(scores[scores.length - 1])) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Add a high score to the high score table in the right order
	 * @param name The player
	 * @param score The score
	 */
	public static void addScore(int[] name, int score) {
		// The lowest entry is always replaced, so call isHighScore first. Nothing is written to
		// the record store here.
		scores[scores.length - 1] = ""+score;
		int[] newName = new int[name.length];
		System.arraycopy(name, 0, newName, 0, name.length);
 		nameCodes[scores.length - 1] = newName;
		//Sort by score, highest first
		for(int i=0; i < scores.length; i++) {
			for (int j=i+1; j < scores.length; j++) {
				if(Integer.parseInt(scores[i]) < Integer.parseInt(scores[j])) {
					String tempScore = scores[i];
					scores[i] = scores[j];
					scores[j] = tempScore;
					
					int[] tempName = nameCodes[i];
					nameCodes[i] = nameCodes[j];
					nameCodes[j] = tempName;
				}
			}
		}
	}
}
