/*
 * Holds a CPI and CTT string pair and left-pads the CPI with zeros to seven characters, so "123"
 * becomes "0000123". For an empty CPI or one longer than seven characters, CPI stays null.
 */
package nl.pelnevik.api.api;

public class capcode {

	private String CPI;
	private String CTT;
	
	public capcode(String _CPI, String _CTT) {
		CTT = _CTT;
		
		int len = _CPI.length();
		
		if(len == 7) {
			CPI = _CPI;
		} else if(len == 6) {
			CPI = "0" + _CPI;
		} else if(len == 5) {
			CPI = "00" + _CPI;
		} else if(len == 4) {
			CPI = "000" + _CPI;
		} else if(len == 3) {
			CPI = "0000" + _CPI;
		} else if(len == 2) {
			CPI = "00000" + _CPI;
		} else if(len == 1) {
			CPI = "000000" + _CPI;
		}
	}
	
	public String getCPI() {
		return this.CPI;
	}
	
	public String getCTT() {
		return this.CTT;
	}
	
	
}
