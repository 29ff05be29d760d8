/**
 * Holds strings read from a DataReader: a count byte, then that many strings. A count of 0 leaves
 * lines null. load returns a new instance each call, partly filled if reading fails. release
 * clears each entry and the array.
 */
public final class TextResource implements Scene {
	public String[] lines;

	public final Scene load(DataReader in, int resId, Scene slot) {
		TextResource res = null;
		try {
			res = new TextResource();
			res.readLines(in);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return res;
	}

	public final void release() {
		if (this.lines == null) {
			return;
		}

		for (int i = 0; i < this.lines.length; ++i) {
			this.lines[i] = null;
		}

		this.lines = null;
	}

	public final void readLines(DataReader in) {
		int count;
		if ((count = in.readUnsignedByte()) > 0) {
			try {
				this.lines = new String[count];
				for (int i = 0; i < count; ++i) {
					this.lines[i] = in.readString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
