/*
 * Keeps named byte values in two index-aligned in-memory vectors and mirrors them to one record
 * store. Keys are lower-cased on every put and get, so lookups ignore case. loadAll fills the
 * vectors from the store, the put methods change only memory, and saveAll or saveEntry write
 * memory back. Entry i lives in record 2i+1 (its key) and record 2i+2 (its value), so the vector
 * order must match the record order that loadAll read. Integers are stored as five bytes that end
 * with a check byte.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class PersistentStore {
   private static String storeName = "BDaai";
   /**
    * Entry i is keys[i] paired with values[i]; the two vectors always grow together.
    */
   private static Vector keys = new Vector();
   private static Vector values = new Vector();

   // Each entry occupies two consecutive records: the key, then its value.
   public static boolean loadAll() {
      boolean exists = false;
      // Checks the list first so that loading does not create a missing store; false means there
      // was no store or the read failed.
      String[] existing = RecordStore.listRecordStores();
      if (existing != null) {
         for (int i = 0; i < existing.length; i++) {
            if (storeName.equals(existing[i])) {
               exists = true;
               break;
            }
         }
      }

      if (!exists) {
         return false;
      } else {
         try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            int numRecords = rs.getNumRecords();

            // Record ids start at 1, so pair i is read from ids 2i+1 and 2i+2; the third pair (i =
            // 2) is records 5 and 6. An odd trailing record is ignored.
            for (int i = 0; i < numRecords >> 1; i++) {
               putBytes(new String(rs.getRecord((i << 1) + 1)), rs.getRecord((i << 1) + 1 + 1));
            }

            rs.closeRecordStore();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   public static void saveAll() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(storeName, true);
         int numRecords = rs.getNumRecords();

         int i;
         // Rewrites the pairs the store already has, in vector order, then appends the entries
         // added since. This assumes memory holds at least as many entries as the store has pairs,
         // which holds after loadAll because nothing here removes entries.
         for (i = 0; i < numRecords / 2; i++) {
            byte[] key = ((String)keys.elementAt(i)).getBytes();
            byte[] value = (byte[])values.elementAt(i);
            rs.setRecord((i << 1) + 1, key, 0, key.length);
            rs.setRecord((i << 1) + 1 + 1, value, 0, value.length);
         }

         for (i = 0; i < keys.size() - numRecords / 2; i++) {
            byte[] key = ((String)keys.elementAt(i + numRecords / 2)).getBytes();
            byte[] value = (byte[])values.elementAt(i + numRecords / 2);
            rs.addRecord(key, 0, key.length);
            rs.addRecord(value, 0, value.length);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
         try {
            rs.closeRecordStore();
         } catch (Exception closeError) {
         }
      }
   }

   public static byte[] getData(String key) {
      key = key.toLowerCase();

      for (int i = 0; i < keys.size(); i++) {
         String foundKey = (String)keys.elementAt(i);
         if (foundKey.equals(key)) {
            return (byte[])values.elementAt(i);
         }
      }

      return null;
   }

   public static String getString(String key) {
      byte[] data = getData(key);
      return data != null ? new String(data) : null;
   }

   // Four big-endian bytes followed by a checksum byte over their low nibbles.
   public static int getInt(String key) {
      byte[] data = getData(key);
      if (data != null) {
         // Widens each signed byte to 0..255 before shifting.
         int b0 = data[0] < 0 ? data[0] + 256 : data[0];
         int b1 = data[1] < 0 ? data[1] + 256 : data[1];
         int b2 = data[2] < 0 ? data[2] + 256 : data[2];
         int b3 = data[3] < 0 ? data[3] + 256 : data[3];
         int check = data[4] < 0 ? data[4] + 256 : data[4];
         int c0 = b0 & 15;
         // Each term subtracts a low nibble, so the check lies between 66 and 126. For 16909060
         // (bytes 1, 2, 3, 4) it is 14 + 62 + 29 + 11 = 116.
         int computed = 15 - c0 + 64 - (b1 & 15) + 32 - (b2 & 15) + 15 - (b3 & 15);
         if (computed != check) {
            System.out.println("CRC-fail in variable '" + key + "'");
            // A missing key and a failed check both read as 0, the same as a stored zero.
            return 0;
         } else {
            // Recombines the bytes big-endian; a first byte of 255 shifts into the sign bit, so
            // negative values round-trip, and four 255 bytes give -1.
            return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
         }
      } else {
         return 0;
      }
   }

   public static void putString(String key, String value) {
      putBytes(key, value.getBytes());
   }

   /**
    * Writes one key: it overwrites the key's pair if already saved, otherwise it appends every
    * unsaved entry up to it. With 3 saved pairs and the key at index 4, entries 3 and 4 become
    * records 7 to 10. A key missing from memory gives indexOf -1, so nothing is appended.
    */
   public static void saveEntry(String key) {
      key = key.toLowerCase();
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(storeName, true);
         int numRecords = rs.getNumRecords();

         for (int i = 0; i < numRecords / 2; i++) {
            if (keys.elementAt(i).equals(key)) {
               byte[] keyBytes = ((String)keys.elementAt(i)).getBytes();
               byte[] value = (byte[])values.elementAt(i);
               rs.setRecord((i << 1) + 1, keyBytes, 0, keyBytes.length);
               rs.setRecord((i << 1) + 1 + 1, value, 0, value.length);
            }
         }

         // a key put since the last save is added after the saved ones, with those put before it
         for (int i = numRecords / 2; i <= keys.indexOf(key); i++) {
            byte[] keyBytes = ((String)keys.elementAt(i)).getBytes();
            byte[] value = (byte[])values.elementAt(i);
            rs.addRecord(keyBytes, 0, keyBytes.length);
            rs.addRecord(value, 0, value.length);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
         try {
            rs.closeRecordStore();
         } catch (Exception closeError) {
         }
      }
   }

   public static void putInt(String key, int value) {
      // The unsigned shift keeps b0 in 0..255 for negative values too.
      int b0 = value >>> 24;
      int b1 = value >> 16 & 0xFF;
      int b2 = value >> 8 & 0xFF;
      int b3 = value & 0xFF;
      int c0 = b0 & 15;
      int check = 15 - c0 + 64 - (b1 & 15) + 32 - (b2 & 15) + 15 - (b3 & 15);
      byte[] data = new byte[]{(byte)b0, (byte)b1, (byte)b2, (byte)b3, (byte)(check & 255)};
      putBytes(key, data);
   }

   /**
    * An existing key has its value replaced in place, which keeps its index and therefore its
    * record pair; a new key goes to the end.
    */
   public static void putBytes(String key, byte[] value) {
      key = key.toLowerCase();

      for (int i = 0; i < keys.size(); i++) {
         String foundKey = (String)keys.elementAt(i);
         if (foundKey.equals(key)) {
            values.setElementAt(value, i);
            return;
         }
      }

      keys.addElement(key);
      values.addElement(value);
   }
}
