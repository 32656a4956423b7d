package valneria.config;

/** Modes shared by the list screens and the record editor. */
public class Keys {

	/** List edit mode: Edit shows a per-row info button. */
	public enum EEditMode {
		Normal, Edit
	}

	/** List sort mode: Edit shows the drag handles. */
	public enum ESortMode {
		Normal, Edit
	}

	/**
	 * How the record editor was opened: a normal record, a recurring (cycle) record or a
	 * template. Travels as the int extra "Mode_Recording"; absent means Normal (0).
	 */
	public enum ERecordMode {
		Normal(0), Cycle(1), Templet(2);

		private final int value;

		ERecordMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The mode with that value, null when there is none. */
		public static ERecordMode fromInt(int value) {
			for (ERecordMode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return null;
		}
	}
}
