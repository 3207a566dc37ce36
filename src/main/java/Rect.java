class Rect {
	/**
	 * Coordinates are stored as signed bytes, so each is limited to -128..127 relative to the
	 * owner's position.
	 */
	byte left, top, right, bottom;

	Rect() {
	}

	Rect(int left, int top, int right, int bottom) {
		// The casts keep only the low 8 bits, so 200 becomes -56.
		this.left = (byte) (left);
		this.top = (byte) (top);
		this.right = (byte) (right);
		this.bottom = (byte) (bottom);
	}

	// Tests whether two rects, each offset by its own position, overlap on both axes
	static boolean intersects(Rect rect1, int x1, int y1, Rect rect2, int x2,
			int y2) {
		boolean overlapX = false;
		boolean overlapY = false;
		int left1 = x1 + rect1.left;
		int top1 = y1 + rect1.top;
		int width1 = rect1.right - rect1.left;
		int height1 = rect1.bottom - rect1.top;
		int left2 = x2 + rect2.left;
		int top2 = y2 + rect2.top;
		int width2 = rect2.right - rect2.left;
		int height2 = rect2.bottom - rect2.top;
		// Only the narrower span's edges are tested against the wider one; equal widths take the
		// else branch. Spans are half-open, so rects that only touch do not overlap.
		if (width1 > width2) {
			if ((left2 >= left1) && (left2 < left1 + width1))
				overlapX = true;
			if ((left2 + width2 > left1) && (left2 + width2 < left1 + width1))
				overlapX = true;
		} else {
			if ((left1 >= left2) && (left1 < left2 + width2))
				overlapX = true;
			if ((left1 + width1 > left2) && (left1 + width1 < left2 + width2))
				overlapX = true;
		}
		if (height1 > height2) {
			if ((top2 >= top1) && (top2 < top1 + height1))
				overlapY = true;
			if ((top2 + height2 > top1) && (top2 + height2 < top1 + height1))
				overlapY = true;
		} else {
			if ((top1 >= top2) && (top1 < top2 + height2))
				overlapY = true;
			if ((top1 + height1 > top2) && (top1 + height1 < top2 + height2))
				overlapY = true;
		}
		return (overlapX) && (overlapY);
	}
}
