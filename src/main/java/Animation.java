/*
 * Plays and draws frame-based sprite animations from tables handed over through load. Each frame
 * record picks a piece, which is a set of rectangles clipped from GameScreen images, along with a
 * position and an orientation. draw mirrors those rectangles inside the piece box and passes them
 * to GameScreen.drawSprite. The public setSequence is meant to be called once per tick: it selects
 * the sequence and steps the frame counter, reset restarts playback, and isSequenceEnd reports the
 * last tick of a playthrough.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * An Animation is a set of sequences of frames, each frame built from
 * pieces clipped from sprite images.
 * An Animation knows when a playthrough of a sequence has ended and can loop.
 */
public final class Animation {

	/**
	 * One row per sequence, five shorts per frame: x offset, y offset, a third value, orientation
	 * and piece index. Entry 2 of each row is also read as the number of extra ticks every frame
	 * of that sequence is held.
	 */
	private short[][] frameTable;
	/**
	 * Per sequence: [0] is the frame count and [1] holds orientation bits OR-ed into every frame's
	 * orientation.
	 */
	private short[][] sequenceInfo;
	private short currentFrame;
	/**
	 * Frame index that becomes currentFrame on the next setSequence call, so the displayed frame
	 * trails this counter by one tick.
	 */
	private short frameStep;
	/**
	 * Per piece, six bytes per part: byte 0 is not read, then come image index, bounds index, part
	 * orientation, and x and y offsets inside the piece box.
	 */
	private byte[][] pieceData;
	/**
	 * Per piece: part count, box width, box height.
	 */
	private short[][] pieceInfo;
	/**
	 * Source rectangles in the sprite image, as x, y, width, height.
	 */
	private byte[][] pieceBounds;
	private int sequenceCount;
	private int pieceCount;
	private int boundsCount;
	private int sequence;
	private int lastSequence;
	private boolean looping;
	private int holdTicks;
	private int originX;
	private int originY;
	/**
	 * When false, draw returns without drawing.
	 */
	public boolean playing;

	public Animation() {
		super();
		playing = true;
		sequence = 0;
		lastSequence = 0;
		looping = true;
		setOrigin(0, 0);
		reset();
	}

	public final void load(short[][] frameTable, short[][] sequenceInfo,
			byte[][] pieceData, short[][] pieceInfo, byte[][] pieceBounds) {
		this.frameTable = frameTable;
		sequenceCount = frameTable.length;
		this.sequenceInfo = sequenceInfo;
		this.pieceData = pieceData;
		this.pieceInfo = pieceInfo;
		pieceCount = pieceInfo.length;
		this.pieceBounds = pieceBounds;
		boundsCount = pieceBounds.length;
	}

	/**
	 * The tables are shared by reference; the copy starts at sequence 0, frame 0, origin 0,0 with
	 * playing true, so instances animate independently over the same data.
	 */
	public final Animation copy() {
		Animation other = new Animation();
		other.frameTable = frameTable;
		other.sequenceCount = sequenceCount;
		other.sequenceInfo = sequenceInfo;
		other.pieceData = pieceData;
		other.pieceInfo = pieceInfo;
		other.pieceCount = pieceCount;
		other.pieceBounds = pieceBounds;
		other.boundsCount = boundsCount;
		return other;
	}

	private void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public final short getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * True only on the tick where the last frame is shown and its hold count has just reached the
	 * limit; the next setSequence call wraps to frame 0. With 4 frames and a hold of 2 it is true
	 * once every 12 calls.
	 */
	public final boolean isSequenceEnd() {
		return currentFrame == sequenceInfo[sequence][0] - 1
				&& holdTicks == frameTable[sequence][2];
	}

	public final void reset() {
		currentFrame = 0;
		frameStep = 0;
		holdTicks = 0;
	}

	/**
	 * With a hold of 2, holdTicks runs 1, 2, 3, and on the third call frameStep moves on, so each
	 * frame stays current for three calls.
	 */
	public final void setSequence(int sequence, boolean loop) {
		setSequence(sequence, loop, originX, originY);
		// show the pending frame and advance once it has been held long enough
		currentFrame = frameStep;
		if (looping && ++holdTicks > frameTable[this.sequence][2]) {
			holdTicks = 0;
			frameStep = frameStep >= sequenceInfo[this.sequence][0] - 1 ? (short) 0 : (short) (frameStep + 1);
		}
	}

	/**
	 * Selecting the sequence already playing keeps the frame position; a different sequence
	 * restarts at frame 0.
	 */
	private void setSequence(int sequence, boolean loop, int originX, int originY) {
		this.sequence = sequence;
		looping = true;
		if (lastSequence != this.sequence) {
			reset();
			lastSequence = this.sequence;
		}
		setOrigin(originX, originY);
	}

	public final void draw(int x, int y, Graphics g) {
		if (!playing) {
			return;
		}

		int p;
		int w, h;
		byte[] piece;
		short[] info;
		short frame = currentFrame;
		short frameX = frameTable[sequence][frame * 5];
		short frameY = frameTable[sequence][frame * 5 + 1];
		short pieceIndex = frameTable[sequence][frame * 5 + 4];
		// The combined value picks a mirroring case below: 1 horizontal, 2 vertical, 3 both; other
		// values keep the offsets as given.
		int orientation = frameTable[sequence][frame * 5 + 3]
				| sequenceInfo[sequence][1];
		int flip;
		piece = pieceData[pieceIndex];
		info = pieceInfo[pieceIndex];
		short total = info[0];
		w = info[1];
		h = info[2];
		int mx = 0;
		int my = 0;
		int transform = 0;
		for (p = 0; p < total; p++) {
			byte image = piece[p * 6 + 1];
			byte bounds = piece[p * 6 + 2];
			byte pieceFlip = piece[p * 6 + 3];
			byte ox = piece[p * 6 + 4];
			byte oy = piece[p * 6 + 5];
			byte bx = pieceBounds[bounds][0];
			byte by = pieceBounds[bounds][1];
			byte bw = pieceBounds[bounds][2];
			byte bh = pieceBounds[bounds][3];
			mx = ox;
			my = oy;
			switch (orientation) {
			// Mirrors the part inside the piece box, e.g. w 40, ox 10, bw 8 gives mx 22.
			case 1:
				mx = w - ox - bw;
				break;
			case 2:
				my = h - oy - bh;
				break;
			case 3:
				mx = w - ox - bw;
				my = h - oy - bh;
				break;
			}

			mx = originX + x + mx + frameX;
			my = originY + y + my + frameY;
			// Skips parts lying wholly outside a 240 by 320 area.
			if (mx >= 240 || my >= 320 || mx + bw <= 0
					|| my + bh <= 0) {
				continue;
			}

			// combine the frame orientation with the piece orientation
			if (orientation == pieceFlip) {
				flip = 0;
			} else if (orientation == 0 || pieceFlip == 0) {
				flip = orientation + pieceFlip;
			} else {
				// Both are non-zero and different here, so XOR of the two flip bits gives the
				// result, e.g. frame 1 and part 3 give 2, a vertical flip.
				flip = orientation ^ pieceFlip;
			}

			switch (flip) {
			case 0:
				transform = 0;
				break;
			case 1:
				transform = DirectGraphics.FLIP_HORIZONTAL;
				break;
			case 2:
				transform = DirectGraphics.FLIP_VERTICAL;
				break;
			case 3:
				transform = DirectGraphics.ROTATE_180;
				break;
			}
			GameScreen.drawSprite(g, GameScreen.images[image], bx, by, bw, bh, mx, my, transform);
		}
	}
}
