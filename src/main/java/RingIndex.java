/**
 * Records which of a fixed set of slots are taken and keeps a head that moves only onto free
 * slots. mark takes a slot; advance and retreat step head circularly to the next or previous free
 * one, and seekFirstFree jumps to the lowest. The counting methods rank free slots by index.
 */
public final class RingIndex {
	public int head;
	private byte[] slotUsed;

	public RingIndex(int capacity, int initialHead) {
		this.reset(capacity, initialHead);
	}

	private void reset(int capacity, int initialHead) {
		this.head = initialHead;
		this.slotUsed = new byte[capacity];

		for (int i = 0; i < capacity; ++i) {
			this.slotUsed[i] = 0;
		}

	}

	public final void mark(int slot) {
		this.slotUsed[slot] = 1;
	}

	public final void seekFirstFree() {
		for (int i = 0; i < this.slotUsed.length; ++i) {
			if (this.slotUsed[i] == 0) {
				this.head = i;
				return;
			}
		}

	}

	/**
	 * Stops after one lap; if every slot is taken, head ends where it began.
	 */
	public final void advance() {
		for (int i = 0; i < this.slotUsed.length; ++i) {
			++this.head;
			if (this.head >= this.slotUsed.length) {
				this.head -= this.slotUsed.length;
			}

			if (this.slotUsed[this.head] == 0) {
				return;
			}
		}

	}

	public final void retreat() {
		for (int i = 0; i < this.slotUsed.length; ++i) {
			--this.head;
			if (this.head < 0) {
				this.head += this.slotUsed.length;
			}

			if (this.slotUsed[this.head] == 0) {
				return;
			}
		}

	}

	public final int countFree() {
		int count = 0;

		for (int i = 0; i < this.slotUsed.length; ++i) {
			if (this.slotUsed[i] == 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * nth counts from 0: with slots 1 and 3 taken, nth 2 returns 4; the result is -1 if too few
	 * slots are free.
	 */
	public final int indexOfFree(int nth) {
		int count = -1;

		for (int i = 0; i < this.slotUsed.length; ++i) {
			if (this.slotUsed[i] == 0) {
				++count;
			}

			if (count >= nth) {
				return i;
			}
		}

		return -1;
	}

	public final int countFreeBeforeHead() {
		int count = 0;

		for (int i = 0; i < this.head; ++i) {
			if (this.slotUsed[i] == 0) {
				++count;
			}
		}

		return count;
	}
}
