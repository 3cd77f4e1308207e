/*
 * Packs a filter over emergency services and priority levels into one integer bit set, and turns
 * it into a JSON fragment for queries. Bit 0 is the valid flag, bits 1 to 5 feed the DII list, and
 * bits 8 to 13 feed the PRL list as values 0 to 5. getJson leaves out either list when every entry
 * in it is set. readFilter rebuilds a filter from three stored copies of the integer, keeping a
 * value that two copies agree on.
 */
package nl.pelnevik.api.api;

import android.util.Log;

import java.io.Serializable;

import nl.pelnevik.api.util.preferences;
import nl.marcsollie.intybitty.IntyBitty;

public class P2000Filter implements Serializable {
	public final P2000IntyBitty bits;

	static public class P2000IntyBitty extends IntyBitty {

		static private boolean[] allOn = {true,true,true,true,true,true,
			true,true,true,true,true,true,true,true};

		public P2000IntyBitty(int integer) {
			super(integer);
		}

		/**
		 * Passes a 14-entry all-true array and a width of 32 to IntyBitty; how these become bits
		 * is decided there.
		 */
		public P2000IntyBitty() {
			super(allOn,32);
		}

		public boolean isValid() {
			return getBit(0);
		}
		public boolean getBrandweer() {
			return getBit(1);
		}
		public boolean getAmbulance() {
			return getBit(2);
		}
		public boolean getPolitie() {
			return getBit(3);
		}
		public boolean getKNRM() {
			return getBit(4);
		}
		public boolean getHeli() {
			return getBit(5);
		}

		public void setValid(boolean aan) {
			setBit(0, aan);
		}
		public void setBrandweer(boolean aan) {
			setBit(1,aan);
		}
		public void setAmbulance(boolean aan) {
			setBit(2,aan);
		}
		public void setPolitie(boolean aan) {
			setBit(3,aan);
		}
		public void setKNRM(boolean aan) {
			setBit(4,aan);
		}
		public void setHeli(boolean aan) {
			setBit(5,aan);
		}


		public boolean getGeenOfBesteld() {
			return getBit(8);
		}
		public boolean getHogeSpoed() {
			return getBit(9);
		}
		public boolean getLageSpoed() {
			return getBit(10);
		}
		public boolean getGeenSpoed() {
			return getBit(11);
		}
		public boolean getPolitiePers() {
			return getBit(12);
		}
		public boolean getGrip() {
			return getBit(13);
		}
		
		public void setGeenOfBesteld(boolean aan) {
			setBit(8, aan);
		}
		public void setHogeSpoed(boolean aan) {
			setBit(9,aan);
		}
		public void setLageSpoed(boolean aan) {
			setBit(10,aan);
		}
		public void setGeenSpoed(boolean aan) {
			setBit(11,aan);
		}
		public void setPolitiePers(boolean aan) {
			setBit(12,aan);
		}
		public void setGrip(boolean aan) {
			setBit(13,aan);
		}
		
	}

	/**
	 * Pairs a fixed id with an enabled flag that can be changed; toggle flips the flag and returns
	 * its new value.
	 */
	static public class P2000FilterObject implements Serializable {
		private boolean enabled = true;
		private final int id;

		protected P2000FilterObject(int _id, boolean _enabled) {
			id = _id;
			enabled = _enabled;
		}

		public int getId() {
			return id;
		}
		public boolean isEnabled(){
			return enabled;
		}
		public void enable(){
			enabled = true;
		}
		public void disable(){
			enabled = false;
		}
		public boolean toggle(){
			enabled = !enabled;
			return enabled;
		}
		public void setEnabled(boolean _parameter) {
			enabled = _parameter;
		}
	}

	public P2000Filter(int code) {
		bits = new P2000IntyBitty(code);
	}

	public P2000Filter() {
		bits = new P2000IntyBitty();
	}

	/**
	 * The first call opens the list with "DII":" before the id, and later calls put a comma first;
	 * the caller closes the quote.
	 */
	private String getDIIJson(int _id, boolean _first) {
		String json = "";

		if(_first) {
			json += "\"DII\":\"";
		} else {
			json += ",";
		}

		json += _id;

		return json;
	}

	private String getPRLJson(int _id, boolean _first) {
		String json = "";

		if(_first) {
			json += "\"PRL\":\"";
		} else {
			json += ",";
		}

		json += _id;

		return json;
	}

	public String getJson() {
		boolean isFirst = true;
		String json = "";

		// Example: with bits 1 and 3 set, the list becomes "DII":"1,3 and the step below closes it
		// as "DII":"1,3", .
		for(int i = 1; i < 6; i++) {
			if(bits.getBit(i)) {
				json += getDIIJson(i, isFirst);
				isFirst = false;
			}
		}

		Log.e("P2K", json);

		// The closing quote is added only if at least one id was written, so when no bit is set
		// the text stays empty.
		if(!isFirst) {
			json = json + "\", ";
		}

		// all services selected means no service filter
		if(json.equals("\"DII\":\"1,2,3,4,5\", ")) json = "";

		isFirst = true;
		String json2 = "";

		// Priority value i maps to bit i+8, so bit 9 is written as PRL 1 and bit 13 as PRL 5.
		for(int i = 0; i < 6; i++) {
			if(bits.getBit(i+8)) {
				json2 += getPRLJson(i, isFirst);
				isFirst = false;
			}
		}

		if(!isFirst) {
			json2 = json2 + "\", ";
		}

		// all priorities selected means no priority filter
		if(json2.equals("\"PRL\":\"0,1,2,3,4,5\", ")) json2 = "";

		// Each part that is kept ends in a trailing comma and space; when neither list is kept,
		// the result is empty.
		json += json2;

		System.out.println(json);

		return json;
	}

	public void sanitize() {
	}

	static public P2000Filter readFilter(preferences _myPreferences) {
       // A missing key reads as -1, which the next check treats the same as a stored zero or a
       // negative value.
       int alfa = _myPreferences.getInt("FILTER_ALFA", -1);
       int beta = _myPreferences.getInt("FILTER_BETA", -1);
       int gamma = _myPreferences.getInt("FILTER_GAMMA", -1);

       P2000Filter myFilter;

       // Only when all three copies are missing or not positive is the default filter used.
       if(alfa <= 0 && beta <= 0 && gamma <= 0) {
           myFilter = new P2000Filter();
       } else {
           int nummer = alfa;
           // the filter is stored three times; use the value at least two copies agree on
           if(alfa == beta && alfa == gamma && beta == gamma) {
           } else {
               // Only a positive value counts as agreement; for example alfa 5, beta 7 and gamma 5
               // yields 5.
               if(alfa == beta && alfa > 0) nummer = alfa;
               else if(alfa == gamma && alfa > 0) nummer = alfa;
               else if(beta == gamma && beta > 0) nummer = beta;
               else {
                   // When no two copies agree, the corrupt handler is called and a fresh default
                   // filter is returned instead.
                   corruptFilterMelding();
                   return new P2000Filter();

               }
           }
           myFilter = new P2000Filter(nummer);
       }

       return myFilter;
   }

	static public void corruptFilterMelding() {
   }

   /**
    * Returns the packed integer, in the form the int constructor accepts.
    */
   public int toInt() {
	   return bits.getInt();
   }

	@Override
	public String toString() {
		return getJson();
	}
}
