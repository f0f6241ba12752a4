/*
 * Holds one input line with its group key and numeric value; compareTo orders objects by value
 * alone, ascending, and casts its argument, so other types throw ClassCastException.
 */
package tools.csv;

public class csvUtils_sortObject implements Comparable<Object>{
	private String s; 
	private String key; 
	private double value; 
	
	public csvUtils_sortObject(String s, String k, double d){
		this.s = s;
		this.key = k;
		this.value = d;
	}
	public String getKey() {
		return key;
	}
	public String getS() {
		return s;
	}
	public double getValue() {
		return value;
	}

	@Override
	public int compareTo(Object arg0) {
		double b = ((csvUtils_sortObject) arg0).value;
		if (value>b){
			return 1;
		} else if (value < b) {
			return -1;
		} else {
			return 0;
		}
	}
}
