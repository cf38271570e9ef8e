import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {





















	private final Player createPlayer(int index) {
		Player player = null;
		try {
			player = (Player) getTrack(index);
			player.addPlayerListener(this);
			Control control = ((Controllable) (player))
					.getControl("VolumeControl");
			if (control != null) {
				VolumeControl volume = (VolumeControl) control;
				volume.setLevel(musicVolume * 100 / 4);
			}
		} catch (Exception exception) {
		}
		return player;
	}

	private static void preparePlayer(Player player, boolean loop) {
		player.setLoopCount(loop ? -1 : 1);
		try {
			player.realize();
			player.prefetch();
		} catch (Exception exception) {
		}
	}

	public static final String getName(int index) {
		return names[index];
	}

	public static final String getNameOffset(int index) {
		return names[0 + index];
	}

	public static final void buildPath() {
		path = "/" + instance.title;
		readIndex();
	}

	public static final int countAvailable(int mask) {
		int count = 0;
		for (int i = 0; i < 228; i++)
			if ((getSpriteCell(5, i, 0) & mask) != 0) {
				if (names[i] == null
						&& offsets[i] != 0)
					count++;
			} else
				names[i] = null;
		nextIndex = 0;
		mask2 = mask;
		nameIndex = -1;
		advanceNameIndex();
		return count;
	}

	public static final void openReader() {
		if (reader == null)
			reader = new DataInputStream(instance
					.getClass().getResourceAsStream(path));
	}

	public static final boolean finishNameLoad() {
		boolean done = false;
		while (nameIndex < 228 && !done)
			done = readNameEntry();
		if (nameIndex == 228) {
			try {
				reader.close();
			} catch (Exception exception) {
			} finally {
				reader = null;
			}
			return true;
		}
		return false;
	}

	private static boolean readNameEntry() {
		boolean read = false;
		try {
			int skip = offsets[nameIndex] - nextIndex;
			reader.skipBytes(skip);
			int length = reader
					.readUnsignedShort();
			if (names[nameIndex] == null) {
				names[nameIndex] = reader
						.readUTF();
				stats[1]++;
				read = true;
			} else {
				skip = length;
				reader.skipBytes(skip);
			}
			nextIndex = offsets[nameIndex] + 2
					+ length;
			advanceNameIndex();
		} catch (Exception exception) {
		}
		return read;
	}

	// Moves to the next entry that matches the mask and has data in the file.
	private static void advanceNameIndex() {
		do
			nameIndex++;
		while (nameIndex < 228
				&& ((getSpriteCell(5, nameIndex,
						0) & mask2) == 0 || offsets[nameIndex] == 0));
	}

	private static final void readIndex() {
		try {
			DataInputStream stream = new DataInputStream(
					instance.getClass()
							.getResourceAsStream(path));
			int offset = 0;
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			offset += 3;
			int count = stream
					.readUnsignedShort();
			offset += 2;
			for (int i = 0; i < count; i++) {
				int index = stream
						.readUnsignedShort();
				offset += 2;
				offsets[index] = offset;
				int size = stream
						.readUnsignedShort();
				offset += 2;
				stream.skipBytes(size);
				offset += size;
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	public static final int addAngle(int angle, int delta) {
		for (angle += delta; angle < 0; angle += 360)
			;
		for (; angle >= 360; angle -= 360)
			;
		return angle;
	}

	public static final int angleDiff(int a, int b) {
		a -= b;
		if (a > 180)
			a = 360 - a;
		else if (a < -180)
			a = 360 + a;
		return a;
	}

	public static final int signum(int a) {
		if (a == 0)
			return 0;
		return a >= 0 ? 1 : -1;
	}

	public static final int abs(int a) {
		if (a < 0)
			a = -a;
		return a;
	}

	public static final int max(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static final int min(int a, int b) {
		if (a < b)
			return a;
		return b;
	}

	public static final int clamp(int i, int min, int max) {
		if (i < min)
			return min;
		if (i > max)
			return max;
		return i;
	}

	public static final int cosScale(int degrees, int scale) {
		return sinScale(degrees + 90, scale);
	}

	// Sine from a quarter-wave table in 16.16 fixed point, scaled by the given value.
	public static final int sinScale(int degrees, int scale) {
		degrees %= 360;
		if (degrees < 0)
			degrees = 360 + degrees;
		long result;
		switch (degrees / 90) {
		case 0:
			result = sinTable[degrees];
			break;
		case 1:
			result = sinTable[180 - degrees];
			break;
		case 2:
			result = -sinTable[degrees - 180];
			break;
		case 3:
			result = -sinTable[360 - degrees];
			break;
		default:
			result = 0;
			break;
		}
		return (int) (result * scale >> 16);
	}

	// Quarter-wave sine table for sinScale, 16.16 fixed point: 65536 * sin(d degrees), d = 0..90.
	private static final int[] sinTable = buildSinTable();

	private static int[] buildSinTable() {
		int[] table = new int[91];
		for (int d = 0; d <= 90; d++)
			table[d] = (int) (Math.sin(Math.toRadians(d)) * 65536 + 0.5);
		return table;
	}

	public static final int randomMod(int modulo) {
		return abs(Node
				.nextInt())
				% modulo;
	}

	public static final int getRed(int color) {
		return color >> 16 & 0xFF;
	}

	public static final int getGreen(int color) {
		return color >> 8 & 0xFF;
	}

	public static final int getBlue(int color) {
		return color & 0xFF;
	}

	public static final int packRgb(int red, int green, int blue) {
		return red << 16 | green << 8 | blue;
	}

	public static final byte[] toBytes(String str) {
		byte[] bufferBytes = new byte[str.length()];
		for (int i = 0; i < str.length(); i++)
			bufferBytes[i] = (byte) (0xFF & (int) str.charAt(i));

		return bufferBytes;
	}

	// Replaces every "{n}" in the buffer with the given value.
	public static final void replacePlaceholder(StringBuffer buffer,
			int number, String value) {
		for (int i = 0; i < buffer.length() - 1; i++) {
			char c = buffer.charAt(i);
			if (c != '{')
				continue;
			char c2 = buffer.charAt(i + 1);
			char c3 = buffer.charAt(i + 2);
			if (c2 >= '0' && c2 <= '9'
					&& c2 == '0' + number
					&& c3 == '}') {
				buffer.delete(i, i + 3);
				buffer.insert(i, value);
				i += value.length();
			}
		}
	}

	public static final String splitField(String str, int index,
			char delimiter) {
		int length = str.length();
		for (int i = 0, n = 0; i < length - 1; i = n + 1, index--) {
			n = str.indexOf(delimiter, i);
			if (n == -1)
				n = length;
			if (index == 0)
				return str.substring(i, n);
		}

		return null;
	}

	// Bit 2 gives +1, bit 8 gives -1.
	public static final int axisDelta(int i) {
		return ((i & 2) == 0 ? 0 : 1)
				+ ((i & 8) == 0 ? 0 : -1);
	}

	// Packs two ints into one long: high word and low word.
	public static long pack(int high, int low) {
		return (long) high << 32
				| (long) low & 0xFFFFFFFFL;
	}

	public static long directionVector(int angle, int length) {
		return pack(cosScale(angle, length),
				-sinScale(angle, length));
	}

	public static int high(long value) {
		return (int) (value >> 32);
	}

	public static int low(long value) {
		return (int) value;
	}

	public static long addLong(long a, long b) {
		return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32
				| ((long) ((int) a) + (long) ((int) b))
				& 0xFFFFFFFFL;
	}

	public static long subLong(long a, long b) {
		return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32
				| ((long) ((int) a) - (long) ((int) b))
				& 0xFFFFFFFFL;
	}

	public static long scaleLong(long value, int factor) {
		return (long) ((int) (value >> 32) * factor) << 32
				| ((long) ((int) value) * (long) factor)
				& 0xFFFFFFFFL;
	}

	public static long multiplyVector(long vector, int factor) {
		return pack(fixedMul(
				high(vector), factor),
				fixedMul(low(vector),
						factor));
	}

	public static long divideLong(long value, int divisor) {
		return (long) ((int) (value >> 32) / divisor) << 32
				| (long) ((int) value / divisor) & 0xFFFFFFFFL;
	}

	public static long divideVector(long vector, int divisor) {
		return pack(fixedDivInt(high(vector),
				divisor), fixedDivInt(low(vector),
				divisor));
	}

	public static long negateLong(long value) {
		return (long) ((int) (value >> 32) * -1) << 32
				| ((long) ((int) value) * -1L)
				& 0xFFFFFFFFL;
	}

	public static final long rotatePoint(long point, int angle) {
		int x = high(point);
		int y = low(point);
		long result = pack(
				(cosScale(angle, x) - sinScale(angle, y)),
				(cosScale(angle, y) + sinScale(angle, x)));
		return result;
	}

	public static final int angleOf(long point) {
		int x = high(point);
		int y = low(point);
		if (x == 0)
			return y <= 0 ? 270 : 90;
		if (y == 0)
			return x <= 0 ? 180 : 0;
		int absX = abs(x);
		int absY = abs(y);
		if (x > 0)
			if (y > 0)
				if (absX > absY)
					return cornerAngle(fixedDivInt(
							absY, absX));
				else
					return 90 - cornerAngle(fixedDivInt(
							absX, absY));
			else if (absX > absY)
				return 360 - cornerAngle(fixedDivInt(
						absY, absX));
			else
				return 270 + cornerAngle(fixedDivInt(
						absX, absY));
		if (y > 0)
			if (absX > absY)
				return 180 - cornerAngle(fixedDivInt(
						absY, absX));
			else
				return 90 + cornerAngle(fixedDivInt(
						absX, absY));
		if (absX > absY)
			return 180 + cornerAngle(fixedDivInt(
					absY, absX));
		else
			return 270 - cornerAngle(fixedDivInt(
					absX, absY));
	}

	// Arc tangent of a 4.12 ratio in [0, 4096]: the angle in degrees, 0 to 45.
	private static final int cornerAngle(int ratio) {
		int angle = 0;
		while (angle < 45
				&& sinScale(angle + 1, 4096) <= fixedMul(ratio,
						cosScale(angle + 1, 4096)))
			angle++;
		return angle;
	}

	// Advances resource loading; returns true once everything for the requested set is loaded.
	public static final boolean updateLoad(int flags,
			int maxImage, int maxId, boolean resetScheduled,
			boolean allowDelay) {
		long time = System.currentTimeMillis();
		if (flags != lastX
				|| maxImage != frameCount2
				|| maxId != loadTotal) {
			lastX = flags;
			frameCount2 = maxImage;
			loadTotal = maxId;
			lastTime = time;
			stats[0] = computeLoadState();
			stats[1] = 0;
			if (allowDelay)
				System.gc();
		}
		boolean complete = isLoaded();
		if (complete) {
			if (!resetScheduled
					|| time - lastTime >= 1000)
				return true;
		} else if (resetScheduled) {
			while (advanceLoad()
					&& System.currentTimeMillis()
							- time < 200)
				;
		} else
			advanceLoad();
		return false;
	}

	public static final int loadResource(String name) {
		int bytes = getPendingCount();
		if (bytes == 0) {
			try {
				DataInputStream stream = new DataInputStream(
						instance.getClass()
								.getResourceAsStream(name));
				bytes = stream.read(resourceData);
				stream.close();
			} catch (Exception exception) {
			}
		}
		return bytes;
	}

	public static final int loadResourceEntry(String base,
			int index, boolean compressed) {
		String path = base + index;
		int length = getPendingCount();
		if (length == 0) {
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(
						instance.getClass()
								.getResourceAsStream(base));
				if (compressed)
					stream.skipBytes(3);
				length = stream.readUnsignedShort();
				int i = 0;
				while (length > 0) {
					if (i == index) {
						stream.readFully(
								resourceData, 0, length);
						break;
					}
					stream.skipBytes(length);
					length = stream
							.readUnsignedShort();
					i++;
				}
				stream.close();
			} catch (Exception exception) {
			}
		}
		return length;
	}

	public static final void initStats() {
		stats = new int[2];
	}

	public static final int readBytes(
			DataInputStream in, byte[] buffer, int offset,
			int length) throws Exception {
		in.readFully(buffer, offset, length);
		return length;
	}

	private static int computeLoadState() {
		int missingImages = prepareImages(lastX);
		paused2 = missingImages == 0;
		int missingTracks = selectAudioFlags(lastX);
		ready = missingTracks == 0;
		int pending = getPendingCount();
		loaded = pending == 0;
		int missingNames = countAvailable(lastX);
		mapsLoaded = missingNames == 0;
		return missingImages + missingTracks + pending
				+ missingNames;
	}

	private static boolean isLoaded() {
		return mapsLoaded && paused2
				&& ready && loaded;
	}

	// Runs one loading step; returns false when nothing is left to load.
	private static boolean advanceLoad() {
		if (!paused2) {
			openImages();
			paused2 = loadImages();

		} else if (!ready) {
			openAudioStream();
			ready = loadNextTrack();

		} else if (!mapsLoaded) {
			openReader();
			mapsLoaded = finishNameLoad();

		} else if (!loaded) {
			loaded = isEnabled();

		} else
			return false;
		return true;
	}

	private static int getPendingCount() {
		return 0;
	}

	// One step of the fourth loader; true once nothing of it is pending.
	private static boolean isEnabled() {
		return getPendingCount() == 0;
	}

	public static final void drawFrame(Graphics graphics, int index,
			int x, int y) {
		drawFrameAt(graphics, index, x, y, 0);
	}

	public static final void drawFrameAt(Graphics graphics,
			int index, int x, int y, int transform) {
		byte[] data = imageChunks[index];
		drawSprite(graphics, index, data, x, y, transform);
	}

	public static final boolean hasImage(int index) {
		return imageChunks[index] != null;
	}

	public static final int getImageWidth(int index) {
		return imageChunks[index][8] & 0xFF;
	}

	public static final int getFrameDuration(int frame) {
		byte value = imageChunks[frame][3];
		if ((value & 128) != 0)
			return (value & 127) * 10;

		return value & 127;
	}

	public static final int getFrameArea(int frame) {
		return getImageWidth(frame)
				* getFrameDuration(frame);
	}

	public static final int getImageHeight(int index) {
		int height = imageChunks[index][6] & 0xFF;
		if (height == 0)
			height = getFrameImage(index, 0).getWidth();

		return height;
	}

	public static final int getFrameHeight(int index) {
		int height = imageChunks[index][7] & 0xFF;
		if (height == 0)
			height = getFrameImage(index, 0)
					.getHeight();

		return height;
	}

	public static final Image getFrameImage(int index,
			int frameIndex) {
		int imageId = readTileWord(index, frameIndex);
		return images[imageId];
	}

	public static final void loadOutfits() {
		loadFrames("/outfits");
	}

	// Marks the images needed for the given flags, drops the rest, and returns how many still have to be loaded.
	public static final int prepareImages(int flags) {
		activeFlags = flags;
		int missingCount = 0;
		for (int i = 0; i < imageCount; i++)
			scratch[i] = 0;
		for (int i = 0; i < 288; i++)
			if (isVisible(i)) {
				int count = getFrameLimit(i);
				for (int f = 0; f < count; f++) {
					int imageId = readTileWord(i, f);
					scratch[imageId] = 1;
				}
			}
		for (int i = 0; i < imageCount; i++)
			if (scratch[i] == 0)
				images[i] = null;
			else if (images[i] == null)
				missingCount++;
		cameraX2 = 0;
		chunkDone = true;
		return missingCount;
	}

	public static final void openImages() {
		if (imageReader == null) {
			imageReader = new DataInputStream(instance
					.getClass().getResourceAsStream("/images"));
			try {
				imageReader.skipBytes(5);
			} catch (Exception exception) {
			}
		}
	}

	public static final boolean loadImages() {
		boolean done = false;
		while (cameraX2 < imageCount && !done)
			done = loadNextImage();
		if (cameraX2 == imageCount) {
			try {
				imageReader.close();
			} catch (Exception exception) {
			} finally {
				imageReader = null;
			}
			finishFrameOffsets();
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			int headerKey = getHeaderKey(cameraX2);
			if (cameraX2 != 0
					&& headerKey != getHeaderKey(cameraX2 - 1)) {
				hasData = false;
				if (chunkDone) {
					int chunkSize = readHeader();
					imageReader.skipBytes(chunkSize);
				}
				chunkDone = true;
			}
			boolean duplicate = isDuplicateFrame(headerKey,
					cameraX2);
			if (scratch[cameraX2] == 1
					&& images[cameraX2] == null) {
				images[cameraX2] = loadImage(duplicate);
				chunkDone = false;
				loaded = true;
			}
		} catch (Exception exception) {
		} finally {
			cameraX2++;
		}
		return loaded;
	}

	private static boolean isVisible(int index) {
		return (getSpriteCell(6, index, 0) & activeFlags) != 0
				|| (frameCount2 <= index
						&& index <= loadTotal)
				? hasImage(index)
				: false;
	}

	private static boolean isDuplicateFrame(int
			headerKey, int index) {
		return hasData
				&& index > 0
				&& headerKey == getHeaderKey(index - 1)
				? images[index - 1] != null
						? true
						: isDuplicateFrame(headerKey,
								index - 1)
				: false;
	}

	private static void finishFrameOffsets() {
		int width = 0;
		for (int i = 0; i < 288; i++)
			if (isVisible(i)) {
				int count = getFrameLimit(i);
				if (count > 0) {
					Image image = images[readTileWord(i,
							0)];
					width = computeFrameCount(
							imageChunks[i], image, count);
					imageChunks[i][8] = (byte) width;
				}
			}
	}

	private static final void loadFrames(String path) {
		try {
			DataInputStream stream = new DataInputStream(
					instance.getClass()
							.getResourceAsStream(path));
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int count = stream
					.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				int index = stream
						.readUnsignedShort();
				int headerSize = stream
						.readUnsignedShort();
				byte[] header = new byte[headerSize];
				readBytes(stream, header, 0, headerSize);
				int soundCount = stream
						.readUnsignedShort();
				byte[] sounds = new byte[soundCount * 2];
				readBytes(stream, sounds, 0,
						soundCount * 2);
				// Layout: header length, header bytes, entry count, two bytes per entry.
				imageChunks[index] = new byte[2 + headerSize
						+ 2 + soundCount * 2];
				imageChunks[index][0] = (byte) (headerSize >> 8);
				imageChunks[index][1] = (byte) headerSize;
				System.arraycopy(header, 0,
						imageChunks[index], 2, headerSize);
				imageChunks[index][2 + headerSize] = (byte) (soundCount >> 8);
				imageChunks[index][2 + headerSize
						+ 1] = (byte) soundCount;
				System.arraycopy(sounds, 0,
						imageChunks[index],
						2 + headerSize + 2, soundCount
								* 2);
			}
			readPalettes(stream);
			readHeaders(stream);
			stream.close();
		} catch (Exception e) {
		}
	}

	private static final void readPalettes(
			DataInputStream stream) throws Exception {
		paletteCount = stream.readUnsignedShort();
		frameData = new byte[paletteCount][];
		for (int i = 0; i < paletteCount; i++) {
			int length = stream
					.readUnsignedShort();
			byte[] palette = new byte[length * 3];
			readBytes(stream, palette, 0, length * 3);
			frameData[i] = palette;
		}
	}

	private static final void readHeaders(
			DataInputStream stream) throws Exception {
		imageCount = stream.readUnsignedShort();
		imageHeaders = new byte[imageCount][];
		scratch = new byte[imageCount];
		images = new Image[imageCount];
		for (int i = 0; i < imageCount; i++) {
			byte[] header = new byte[5];
			readBytes(stream, header, 0, 5);
			imageHeaders[i] = header;
		}
	}

	private static int getHeaderKey(int index) {
		return (imageHeaders[index][3] & 0xFF) << 8
				| imageHeaders[index][4] & 0xFF;
	}

	private static int getFrameLimit(int index) {
		int headerLength = (imageChunks[index][0] & 0xFF) << 8
				| imageChunks[index][1] & 0xFF;
		return (imageChunks[index][2 + headerLength] & 0xFF) << 8
				| imageChunks[index][2 + headerLength
						+ 1] & 0xFF;
	}
}
