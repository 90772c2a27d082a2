/*
 * The constructor gives the table 20 empty buckets for chained Entry nodes and sets threshold to
 * 15, three quarters of that capacity.
 */
package app.text;

public class SimpleHashMap {
	public transient int size;
	public int threshold;
	public transient Entry[] table;

	public static class Entry {
		public int hash;
		public Object value;
		public Entry next;

		public Entry(int hash, int index, Object value, Entry next) {
			this.hash = hash;
			this.value = value;
			this.next = next;
		}
	}
	 
	public SimpleHashMap() {

		this.table = new Entry[20];
		this.threshold = (int) (20 * 0.75f);

	}

}
