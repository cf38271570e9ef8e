import com.mascotcapsule.micro3d.v3.Figure;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
		implements PlayerListener, Runnable {

	// Draws a diagonal path out of 16-pixel sprite segments, filling the gap behind each segment.
	public static final void drawThickLine(int x1, int reserved, int x2, int y1, int y2, int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		int dx = abs(x2 - x1);
		int dy = abs(y2 - y1);
		boolean steep = dx <= dy;
		int longer = max(dx, dy);
		int shorter = min(dx, dy);
		// Horizontal, vertical and zero-length lines draw nothing at all, and the clip is left
		// untouched.
		if (shorter != 0 && longer != 0) {
			int left = min(x2, x1);
			int top = min(y1, y2);
			saveClip(graphics);
			addClipRect(graphics, clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
			addClipRect(graphics, left, top, dx + 1, dy + 1);
			int frameBase = 0;
			if (x1 < x2) {
				frameBase += 8;
			}
			if (y2 < y1) {
				frameBase += 16;
			}
			if (!steep) {
				frameBase += 32;
			}
			// Segment frame index is half of 15*shorter/longer; e.g. shorter=10, longer=40 gives
			// 150/40=3, then 3>>1=1.
			int slope = 15 * shorter / longer >> 1;
			// Frame bases add 8 for rightward, 16 for upward and 32 for shallow lines, so each
			// direction owns a block of eight frames.
			int startFrame = frameBase + slope;
			// True when the odd step (slope*2+1) falls short of the exact 16*shorter/longer, so
			// alternate segments take the next frame to make up the drift; e.g. 10/40 gives step 3
			// against 4.
			boolean applyOffset = (slope << 1) + 1 != 16 * shorter / longer;
			boolean rightward = x1 < x2;
			boolean downward = y2 > y1;
			boolean adjustX = true;
			int xStart;
			int yStart;
			int xStep;
			int yStep;
			// Steep lines advance 16 pixels vertically per segment and the odd sideways step
			// horizontally; shallow lines do the reverse.
			if (steep) {
				xStart = x2;
				yStart = y2;
				xStep = (slope << 1) + 1;
				yStep = 16;
			} else {
				xStart = x1;
				yStart = y1;
				xStep = 16;
				yStep = (slope << 1) + 1;
				adjustX = false;
			}

			// Segments are drawn from their top-left corner, so stepping up or left must start one
			// sprite size back.
			if (steep && downward || !steep && !downward) {
				yStart -= 16;
				yStep = -yStep;
			}

			if (steep && rightward || !steep && !rightward) {
				xStart -= 16;
				xStep = -xStep;
			}

			// Number of 16-pixel segments needed to cover the longer side, rounded up; e.g.
			// longer=40 gives 3.
			int steps = (longer - 1) / 16 + 1;

			for (int s = 0; s < steps; s++) {
				int frame = startFrame;
				int curXStep = xStep;
				int curYStep = yStep;

				// The extra frame is taken only if it stays inside the same block of eight, so the
				// direction bits of the frame are never changed.
				if (applyOffset && s % 2 == 1 && frame + 1 >> 3 == frame >> 3) {
					frame++;
					if (adjustX)
						curXStep += signum(xStep) << 1;
					else
						curYStep += signum(yStep) << 1;
				}

				// The rectangle fills the strip between this segment and the end of the path, so
				// the path reads as a solid band.
				int width, height, tempY, tempX;
				if (steep) {
					width = abs(curXStep);
					height = 16 * (steps - s - 1);
					tempY = downward ? yStart - 16 * (steps - s - 1) : yStart + 16;
					tempX = rightward ? xStart + 16 + curXStep : xStart;
				} else {
					width = 16 * (steps - s - 1);
					height = abs(curYStep);
					tempY = downward ? yStart : yStart + 16 + curYStep;
					tempX = rightward ? xStart + 16 : xStart - 16 * (steps - s - 1);
				}

				// The sprite is drawn only if it overlaps the given clip bounds.
				if (xStart + 16 >= clipLeft
						&& xStart <= clipRight
						&& yStart + 16 >= clipTop
						&& yStart <= clipBottom) {
					drawFrameAt(graphics, 136, xStart, yStart, frame);
				}

				if (width > 0 && height > 0 && tempX + width >= clipLeft && tempX <= clipRight
						&& tempY + height >= clipTop && tempY <= clipBottom) {
					graphics.fillRect(tempX, tempY, width, height);
				}

				xStart += curXStep;
				yStart += curYStep;
			}

			// The straight edges along x1..x2 at y1 and y1..y2 at x2 close the shape outside the
			// sprite band.
			drawHLine(graphics, min(x1, x2), y1, max(x1, x2));
			drawVLine(graphics, x2, min(y2, y1), max(y2, y1));
			restoreClip(graphics);
		}
	}

	/**
	 * Bits 0-3 of each nibble pick four points mirrored around the unit; nibble i draws frame
	 * 137+i. Angles and distance are scaled up by 128 and back down to keep precision.
	 */
	public static final void drawDirectionMarks(int mask, int x, int y, int angle, int spread, int distance) {
		int angleA = 90 + angle + spread;
		int angleB = 90 + angle - spread;
		int radius = distance << 7;
		int cosB = cosScale(angleB, radius) >> 7;
		int cosA = cosScale(angleA, radius) >> 7;
		int sinB = sinScale(angleB, radius) >> 7;
		int sinA = sinScale(angleA, radius) >> 7;
		for (int i = 0; i <= 2; i++) {
			int m = mask >> 4 * i;
			int frame = 137 + i;
			if ((m & 1) != 0) {
				drawFrameAt(graphics, frame, x + sinA, y - cosA, nextRandom(2));
			}
			if ((m & 2) != 0) {
				drawFrameAt(graphics, frame, x + sinB, y - cosB, nextRandom(2));
			}
			if ((m & 4) != 0) {
				drawFrameAt(graphics, frame, x - sinB, y + cosB, nextRandom(2));
			}
			if ((m & 8) != 0) {
				drawFrameAt(graphics, frame, x - sinA, y + cosA, nextRandom(2));
			}
		}
	}

	public static final void drawUnit(VehicleAgent player, int x, int y, int heading, boolean flag) {
		int angle = -(VehicleAgent.normalizeAngle(player.startHeading) >> 2);
		int spread = player.rangeMin;
		int range = player.rangeMax;
		if (flag) {
			drawDirectionMarks(3, x, y, angle, spread, range);
			int k2 = x + cosScale(heading, 64);
			int l2 = y - sinScale(heading, 64);
			graphics.setColor(0x99AABB);
			drawDebris(3, k2, l2, 32);
		}
		if (flag && (player.boosted || player.wasDirected)) {
			int j3 = x - cosScale(heading, 40);
			int k3 = y + sinScale(heading, 40);
			if (player.boosted) {
				// 3072 sets bits 2 and 3 of nibble 2, so frame 139 is drawn at the two rear
				// points.
				drawDirectionMarks(3072, x, y, angle, spread, range);
				graphics.setColor(0xDD5544);
			} else {
				drawDirectionMarks(4, x, y, angle, spread, range);
				graphics.setColor(0xEEBBCC);
			}
			drawDebris(2, j3, k3, 16);
		}
	}

	public static final void drawUnitCell(VehicleAgent player, int frame, int kind, int variant, int heading,
			boolean showMarks) {
		int cx = fromFixed(player.worldX());
		int cy = fromFixed(player.worldY());
		drawFrameAt(graphics, 61 + kind * 5 + variant, cx, cy, frame);
		if (showMarks) {
			drawUnit(player, cx, cy, heading, true);
		}
	}

	public static final void drawEnemyAura(Enemy ship, int image, int frame, int color, int radius, int arcSpan) {
		int cx = fromFixed(ship.worldX());
		int cy = fromFixed(ship.worldY());
		// One full turn of the aura every 1300 ticks; e.g. tick 650 gives 180 degrees.
		int time = clock.now % 1300 * 360 / 1300;
		graphics.setColor(color);
		int diameter = 32 + radius;
		for (int i = 0; i < 3; i++) {
			// Three arcs 120 degrees apart, each centred in its own 120-degree slot.
			graphics.fillArc(cx - (diameter >> 1), cy - (diameter >> 1), diameter, diameter,
					(time + i * 120 + (120 - arcSpan >> 1)) % 360, arcSpan);
		}
		graphics.setColor(0x333333);
		graphics.fillArc(cx - 16, cy - 16, 32, 32, 0, 360);
		drawFrameAt(graphics, image, cx, cy, frame);
	}

	public static final void drawEnemyIcon(Enemy ship, int frame, int rotation) {
		int cx = fromFixed(ship.worldX());
		int cy = fromFixed(ship.worldY());
		drawFrameAt(graphics, frame, cx, cy, rotation);
	}

	public static final void drawUnitHalo(VehicleAgent player) {
		if (player.stopStart == 0)
			return;
		// Time since the hit is clamped to 0..1000 so the halo grows to at most 31 pixels and gets
		// at most six blobs.
		int elapsed = min(1000, max(0, Enemy.currentTick() - player.stopStart));
		int size = elapsed * 2 >> 6;
		int x = fromFixed(high(player.position));
		int y = fromFixed(low(player.position));
		for (int i = 0; i < 3 + elapsed / 300; i++) {
			graphics.setColor(0x004477);
			graphics.fillArc(x - 16 - (size >> 1) + nextRandom(32), y - 16 - (size >> 1) + nextRandom(32), size, size,
					0, 360);
		}
	}

	public static final void drawTile(Graphics g, int col, int row, int dx, int dy) {
		// Low six bits hold the tile type and bit 6 picks the variant image, added to the image
		// index.
		int mask = getCellType(col, row);
		int type = mask & 63;
		int variant = (mask & 64) >> 6;
		int frame = 0;
		int region = -1;
		switch (type) {
			case 1:
			case 55:
			case 56:
			case 57:
			case 58:
				region = 18;
				break;
			case 2:
			case 51:
			case 52:
			case 53:
			case 54:
				drawTileVariant(g, col, row, dx, dy, 2, 16 + variant, false);
				return;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				g.setColor(0);
				g.fillRect(dx, dy, 32, 32);
				return;
			case 9:
				region = 22;
				break;
			case 10:
				region = 24;
				frame = getCellFlags(col - 1, row) == 1 ? 1 : 0;
				break;
			case 11:
				drawTileVariant(g, col, row, dx, dy, type, 20 + variant, false);
				return;
			case 12:
				region = 26;
				break;
			case 13: {
				region = 28;
				int flags1 = getCellFlags(col - 1, row);
				int flags2 = getCellFlags(col + 1, row);
				boolean cond1 = flags1 == 1 || flags1 == 13 || flags1 == 21 || flags1 == 20;
				boolean cond2 = flags2 == 1 || flags2 == 13 || flags2 == 21 || flags2 == 20;
				frame = cond1 && cond2 ? 1 : 0;
				break;
			}
			case 14:
				region = 30;
				break;
			case 15:
				region = 30;
				frame = 1;
				break;
			case 16:
				region = 32;
				break;
			case 17:
				region = 32;
				frame = 1;
				break;
			case 18:
				region = 34;
				break;
			case 19:
				region = 34;
				frame = 1;
				break;
			case 20:
				region = 36;
				break;
			case 21:
				region = 36;
				frame = 1;
				break;
			case 22: {
				byte param = getTileFlag(col, row);
				// Any value with bits above 0x7f set is treated as -1, so only a param of exactly
				// 2 selects image 38.
				if ((param & ~0x7f) != 0) {
					param = -1;
				}
				int image = param == 2 ? 38 : 16;
				drawTileVariant(g, col, row, dx, dy, type, image + variant, false);
				return;
			}
			case 23:
			case 24:
			case 25: {
				int offset = 40 + (type - 23) * 2 + variant;
				drawTileVariant(g, col, row, dx, dy, type, offset, true);
				return;
			}
			case 26:
				region = 46;
				break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				region = 48;
				frame = type - 27;
				break;
			case 35:
			case 36:
				region = 50;
				frame = type - 35;
				break;
			case 37:
			case 38:
				region = 52;
				frame = type - 37;
				break;
			case 39:
			case 40:
				region = 54;
				frame = type - 39;
				break;
			case 41:
				region = 56;
				break;
			case 42:
				region = 28;
				break;
			case 43:
			case 44:
			case 45:
			case 46:
				drawTileVariant(g, col, row, dx, dy, 2, 16 + variant, false);
				return;
			case 47:
			case 48:
			case 49:
			case 50:
				drawFrameAt(g, 18 + variant, dx, dy, 0);
				return;
			case 59:
				region = 26;
				break;
			default:
				break;
		}
		if (region != -1) {
			drawFrameAt(g, region + variant, dx, dy, frame);
		}
	}

	// Picks the frame of a connecting tile from its neighbours; 15 means all four sides connect.
	private static final void drawTileVariant(Graphics g, int col, int row, int dx, int dy, int type, int image,
			boolean strict) {
		// Bits are 1 up, 2 right, 4 down, 8 left; when all four connect, 1-4 is added for the
		// first missing diagonal, clockwise from the top-left.
		int mask = getTileMask(col, row, type, strict);
		if (mask == 0x0f) {
			mask += getCornerIndex(col, row, type);
		}
		drawFrameAt(g, image, dx, dy, mask);
	}

	private static final int getTileMask(int col, int row, int type, boolean strict) {
		return getCardinalMask(col, row, type, strict);
	}

	private static final int getCardinalMask(int col, int row, int type, boolean strict) {
		int level = 0;

		if (isMatchingTile(col, row - 1, type, strict)) {
			level += 1;
		}

		if (isMatchingTile(col + 1, row, type, strict)) {
			level += 2;
		}

		if (isMatchingTile(col - 1, row, type, strict)) {
			level += 8;
		}

		if (isMatchingTile(col, row + 1, type, strict)) {
			level += 4;
		}

		return level;
	}

	private static final int getCornerIndex(int col, int row, int type) {
		return getDiagonalIndex(col, row, type);
	}

	private static final int getDiagonalIndex(int col, int row, int type) {
		if (!isMatchingTile(col - 1, row - 1, type, false)) {
			return 1;
		}
		if (!isMatchingTile(col + 1, row - 1, type, false)) {
			return 2;
		}
		if (!isMatchingTile(col + 1, row + 1, type, false)) {
			return 3;
		}
		if (!isMatchingTile(col - 1, row + 1, type, false)) {
			return 4;
		}
		return 0;
	}

	private static final boolean isMatchingTile(int col, int row, int type, boolean strict) {
		int mask = getCellFlags(col, row);
		// With strict set, the same type does not count as a match on its own; it must be listed
		// in the table below.
		if (!strict && type == mask) {
			return true;
		}
		// Cells with value 0 always count as connected.
		if (mask == 0) {
			return true;
		}
		switch (type) {
			case 2:
			case 22:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 52:
			case 53:
			case 54:
				if ((mask >= 2 && mask <= 8) || (mask >= 22 && mask <= 25) || (mask >= 42 && mask <= 46)
						|| (mask >= 51 && mask <= 54) || mask == 39 || mask == 40 || mask == 35 || mask == 36
						|| mask == 11 || mask == 10 || mask == 59) {
					return true;
				}
				break;
			case 11:
				if (mask == 1 || (mask >= 47 && mask <= 58) || (mask >= 3 && mask <= 9) || mask == 35 || mask == 36) {
					return true;
				}
				break;
			case 23:
			case 24:
			case 25:
				if ((mask >= 3 && mask <= 8) || mask == 42 || mask == 59) {
					return true;
				}
				break;
			case 42:
				if (mask == 59) {
					return true;
				}
				break;
			case 59:
				if (mask == 4 || mask == 42) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	private static final void drawSelectedLabel() {
		if (!isReadyToPlay() || nearAgent < 0) return;

		int x = fromFixed(agents[nearAgent].worldX());
		int y = fromFixed(agents[nearAgent].worldY());
		drawString(1, agentLabels[nearAgent], x, y + labelOffsets[nearAgent], Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static int wrapRows(int visibleRows, int rowOffset, int totalRows) {
		// Rows beyond the first 32-row block are counted in whole blocks, rounded up; e.g. offset
		// 10 and 50 rows leaves 28, which adds one more.
		int remaining = totalRows - (32 - rowOffset % 32);
		int extra = remaining / 32;
		if (remaining % 32 != 0) {
			extra++;
		}
		return visibleRows + extra;
	}

	private static void drawUnitsAndOverlays() {
		if (agentsPlaced) {
			for (int i = 0; i < 9; i++) {
				VehicleAgent e = agents[i];
				int color = 0;
				if (i <= 4) color = 0xFF0000;
				else if (i <= 7) color = 0x0000FF;
				else if (i == 8) color = 0x00FF00;

				// Boards 0-4 are shown only while their event flag is zero; boards 5-8 are always
				// shown.
				if (i >= 5 || moods[i] == 0) {
					drawEnemyMarker(e, color, false);
				}
			}
		}

		if (selectedMode != -1) {
			for (int j = 1; j < lapCount; j++) {
				drawEnemyMarker(allies[j], 0xFF0000, false);
			}
			if (player.subRank != 0) {
				// Points at the fleet entry counted back from levelCount by the level-up timer.
				drawEnemyMarker(enemies[levelHigh - player.subRank], 0x00FF00, true);
			}
		}
	}

	// Marks an off-screen target at the view edge; nearer targets get bigger marks.
	private static void drawEnemyMarker(Enemy ship, int color, boolean blink) {
		int sx = fromFixed(high(ship.position));
		int sy = fromFixed(low(ship.position));
		int px = fromFixed(high(player.position));
		int py = fromFixed(low(player.position));
		int dx = sx - px;
		int dy = sy - py;
		int distSq = dx * dx + dy * dy;
		// Squared distance thresholds are 800 and 480 pixels.
		int iconSize = distSq >= 640000 ? 4 : (distSq >= 230400 ? 8 : 12);
		int margin = 6 - iconSize >> 1;
		int dstX = sx;
		int dstY = sy;
		int flag = 0;

		if (sx < viewX + margin) {
			flag = 8;
			dstX = viewX + margin;
		}
		if (sx > viewX + 236 - 0 - iconSize - margin) {
			flag |= 2;
			dstX = viewX + 236 - 0 - 6 + margin;
		}
		if (sy < viewY + margin) {
			flag |= 1;
			dstY = viewY + margin;
		}
		if (sy > viewY + 271 - 0 - iconSize - margin) {
			flag |= 4;
			dstY = viewY + 271 - 0 - 6 + margin;
		}

		// Blinking applies only to near targets, switching every 128 timer units.
		if (flag != 0 && (!blink || distSq >= 230400 || (distSq < 230400 && (getTimer() >> 7) % 2 == 0))) {
			graphics.setColor(color);
			graphics.fillRect(dstX, dstY, iconSize, iconSize);
		}
	}

	public static final void drawJitterLine(int color, long from, long to) {
		// Positions wrap onto a 288 by 320 back buffer.
		int x1 = fromFixed(high(from)) % 288;
		int y1 = fromFixed(low(from)) % 320;
		int x2 = fromFixed(high(to)) % 288;
		int y2 = fromFixed(low(to)) % 320;

		// The line is drawn only when both ends are in the same 32-pixel cell; otherwise only a
		// jittered spark at the start is drawn.
		if (abs(x1 - x2) <= 32 && abs(y1 - y2) <= 32) {
			if (x1 / 32 != x2 / 32 || y1 / 32 != y2 / 32) {
				to = 0L;
			}
		} else {
			to = 0L;
		}

		Graphics g = getBackGraphics();
		if (g == null) return;

		g.setColor(color);
		for (int i = 0; i < 3; i++) {
			int ox1 = nextRandom(3);
			int oy1 = nextRandom(3);

			if (to != 0L) {
				drawLineSegment(g, x1 + ox1, y1 + oy1, x2, y2);
				drawLineSegment(g, x1 + ox1 + 1, y1 + oy1 + 1, x2 + 1, y2 + 1);
			} else {
				int ox2 = nextRandom(3);
				int oy2 = nextRandom(3);
				drawLineSegment(g, x1 + ox1, y1 + oy1, x1 + ox2, y1 + oy2);
				drawLineSegment(g, x1 + ox1 + 1, y1 + oy1 + 1, x1 + ox2 + 1, y1 + oy2 + 1);
			}
		}
	}

	public static final void drawListWindow(boolean full) {
		drawSprite(1013628010557L);

		int selected = getValue();
		int total = getSecondaryValue();

		// Keep the selected entry inside the three visible rows.
		if (selected < listScrollTop) {
			listScrollTop = selected;
		}
		if (selected >= listScrollTop + 3) {
			listScrollTop = selected - 3 + 1;
		}
		// Clamps the top so a short list never scrolls past its end; zero when there are under
		// three items.
		if (listScrollTop + 3 > total) {
			listScrollTop = max(0, total - 3);
		}

		int limit = min(3, getSecondaryValue());
		for (int i = 0; i < limit; i++) {
			drawListItem(listScrollTop + i, i, full);
		}

		if (listScrollTop > 0) drawWipeDown();
		if (listScrollTop < getSecondaryValue() - 3) drawWipeUp();

		popTransform();
	}

	private static final void drawScrollingBackdrop() {
		int orangeColor = 0xE34500;
		int yellowColor = 0xFFBA02;

		// Cycles through 0..-479 every 4800 timer units; the branches below turn it into a shift
		// that rises and falls for a back-and-forth colour blend.
		int timeScroll = -(getTimer() / 10) % 480;

		int frameShift;
		if (timeScroll < -476) {
			frameShift = 4 - (480 + timeScroll);
		} else if (timeScroll < -236) {
			frameShift = 476 + timeScroll;
		} else {
			frameShift = 4 - timeScroll;
		}
		drawTintedSprite(1022202806277L, blendColor(240, frameShift, orangeColor, yellowColor));

		drawSprite(2534296993136653L);
		int lineShift;
		if (timeScroll < -467) {
			lineShift = 13 - (480 + timeScroll);
		} else if (timeScroll < -227) {
			lineShift = 467 + timeScroll;
		} else {
			lineShift = 13 - timeScroll;
		}
		graphics.setColor(blendColor(240, lineShift, orangeColor, yellowColor));
		for (int i = 0; i < 5; i++) {
			drawLineSegment(graphics, 0, i, screenWidth, screenHeight - (5 - i));
		}
		popTransform();

		drawSprite(4786131180650501L);
		int stripeX = timeScroll;
		// Brings the first stripe back into view after half a cycle so the two stripes tile
		// seamlessly.
		if (timeScroll < -240)
			stripeX += 480;
		for (int j = 0; j < 5; j++) {
			drawGradientLine(stripeX, j, stripeX + 240, j, orangeColor, yellowColor);
			drawGradientLine(timeScroll + 240, j, timeScroll + 480, j, yellowColor, orangeColor);
		}

		popTransform();
	}

	private static final void drawListItem(int index, int y, boolean selOnly) {
		drawSpriteAt(1017922977810L, 0, y * 18);

		boolean selected = index == getValue();

		if (!selOnly || selected) {
			int fmask = getSlotValue(index);
			// Only the top four flag bits decide whether a status badge is drawn; the full flags
			// are passed on.
			int mask = fmask & (1 << 31 | 1 << 30 | 1 << 29 | 1 << 28);

			if (selected)
				drawScrollingBackdrop();

			if (mask != 0)
				drawGearBar(fmask);

			drawSprite(7600859469971470L);
			drawString(0, getTextFor(index), 36);
			popTransform();
		}

		// Matches the transform pushed by drawSpriteAt at the start; inner draws pop their own
		// before this.
		popTransform();
	}

}
