package seven.quranmalayalam.music.sh;

public class ObjectUtils {

	/**
	 * equals that takes null: two nulls are equal, a null never equals an object.
	 */
	public static boolean areEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
