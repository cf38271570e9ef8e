# Writes the plain resources of src/main/resources but for tables (see tools/mktables.py): en, fnt, images, outfits, audio, splash.png*.
import struct, zlib, os
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------- strings file /en ----------
S = {}
for i in range(228):
    S[i] = str(i)                      # neutral label: the id number
S[37] = 'Volume'                       # option item with the volume bar (getStatusBits, changeVolume)
S[38] = 'Toggle'                       # option item with an on/off mark (getStatusBits, toggleStickyThrottle)
S[39] = 'Map'                          # soft key in the city: the minimap
titles = {47: 'Main menu', 48: 'Options', 49: 'Help', 50: 'About', 51: 'Settings', 53: 'Pause',
          54: 'Garage', 55: 'Paint', 56: 'My cars', 57: 'Upgrades', 58: 'Buy car', 59: 'Race',
          60: 'Results', 61: 'Results', 62: 'Confirm', 63: 'Credits', 64: 'Game over'}
S.update(titles)
# menus and screens (tools/mktables.py): soft keys, main-menu items, the about and credits texts
S.update({8: 'Select', 9: 'Back', 10: 'Next', 20: 'New game', 21: 'Continue', 22: 'Options',
          23: 'Help', 24: 'Records', 25: 'About', 26: 'Credits', 27: 'Exit',
          66: 'About text.', 67: 'Credits text.'})
# garage menu items (tools/mktables.py)
S.update({28: 'My cars', 29: 'Buy car', 30: 'Sell car', 31: 'Upgrades', 32: 'Paint'})
# race screens (tools/mktables.py): the stake's items, the pause menus' items, the city's Menu key
S.update({11: 'Race', 12: 'Double', 13: 'Race for the car', 14: 'Resume', 15: 'Restart', 16: 'Quit',
          17: 'Menu'})
for n in range(5):
    S[93 + n] = 'Challenger %d' % (n + 1)
    S[98 + n] = 'Stake: {0}'
    S[103 + n] = 'Not now.'
    S[108 + n] = 'Ready to race.'
    S[113 + n] = 'Challenger %d.' % (n + 1)
for n in range(4):
    S[118 + n] = 'Topic %d' % (n + 1)
    S[122 + n] = 'Help text %d.' % (n + 1)
    S[126 + n] = 'Car %d: {1}' % (n + 1)   # car for sale, {1} price
    S[130 + n] = 'Car %d: {1}' % (n + 1)   # owned car, {1} value
    S[178 + n] = 'Car %d' % (n + 1)
upg = ['Upgrade 1', 'Upgrade 2', 'Boosts', 'Spoiler', 'Wheels', 'Upgrade 6']
for n in range(6):
    S[134 + n] = upg[n] + ': {1}'          # {1} price
    S[160 + n] = upg[n]
S[140] = '{0} {1}: {2}'                    # race type, step, cash
S[141] = 'Paint: {0}'
S[142] = 'Opens {0}'
S[143] = 'Unlocks {0}'
S[145] = '{0}|{1}|{2}|{3}|{4}|{5}'
S[146] = '{0}: {1}'
S[147] = '{0}'
S[149] = 'Type: {0}|Best time: {1}'
S[150] = 'Lost {0}'
S[151] = 'Lap {0}'
S[152] = 'Won {0}'
S[153] = 'Time {0}'
S[154] = '{0} pts'
S[155] = '{1}|{0}'
S[156] = '{1}'
S[157] = '{0}: {1}'
S[158] = 'Time {0}|Best {1}'
S[159] = '{1}'
for n in range(12):
    S[166 + n] = 'Track %d' % (n + 1)
    S[182 + n] = 'Model %d' % (n + 1)
for n in range(5):
    S[194 + n] = 'Hint %d' % (n + 1)
    S[199 + n] = 'Rival %d' % (n + 1)
    S[223 + n] = 'Racer %d out' % (n + 1)
S[204] = 'Racer'
S[205] = 'Driver'
for n, t in enumerate(['Sprint', '2 laps', '3 laps', '4 laps', 'Knockout']):
    S[206 + n] = t
S[211] = ':'
S[212] = '--:--'
S[213] = 'Title'
S[215] = ','
S[216] = '/'
S[217] = 'Loading...'
S[218] = 'You'
for n, t in enumerate(['1st', '2nd', '3rd', '4th']):
    S[219 + n] = t

b = bytearray(b'\0\0\0') + struct.pack('>H', 228)
for i in range(228):
    u = S[i].encode('ascii')
    blob = struct.pack('>H', len(u)) + u          # writeUTF
    b += struct.pack('>HH', i, len(blob)) + blob
open(OUT + '/en', 'wb').write(b)

# ---------- PNG helper ----------
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
def png(w, h, rgb=(0, 0, 0), transparent=True):
    # 1-bit indexed, one palette entry; PLTE right after IHDR (offset 33), tRNS after it.
    raw = b''.join(b'\0' + b'\0' * ((w + 7) // 8) for _ in range(h))
    p = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
    p += chunk(b'PLTE', bytes(rgb))
    if transparent:
        p += chunk(b'tRNS', b'\0')
    p += chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    return p

# ---------- splash ----------
open(OUT + '/splash.png', 'wb').write(png(240, 320, (0xc0, 0xc0, 0xc0), False))
open(OUT + '/splash.png2', 'wb').write(png(240, 320, (0x80, 0x80, 0x80), False))

# ---------- /outfits + /images ----------
# images: (w, h); sprites: id -> (image index, anchor)
imgs = [(1, 1), (24, 23), (12, 9), (9, 11), (240, 225), (32, 32), (240, 231)]
spr = {i: (0, 20) for i in range(288)}
spr[6] = (1, 3)      # header icon at (12,11), clip 24x23
spr[7] = (2, 20)     # boost icons, 13 px apart in a 58x9 clip
spr[8] = (2, 20)
spr[9] = (3, 36)     # gear mark at (0,h) in a 9x11 clip
spr[13] = (4, 33)    # bottom frame at (120,h), clip 240x225
spr[14] = (5, 3)     # loading icon at (120,160)
spr[15] = (6, 17)    # top frame at (120,0), clip 240x231
o = bytearray(b'\0\0\0') + struct.pack('>H', 288)
for i in range(288):
    k, anchor = spr[i]
    w, h = imgs[k]
    hdr = bytes([anchor, 0, 0, 0, w, h, 0])      # anchor, frame time, dx, dy, cell w, cell h, cell count
    o += struct.pack('>HH', i, 7) + hdr + struct.pack('>HH', 1, k)
o += struct.pack('>H', 0)                         # no palettes
o += struct.pack('>H', len(imgs))
for k in range(len(imgs)):
    o += struct.pack('>HBH', 0, 0, k)             # palette idx, mode, group key (one block each)
open(OUT + '/outfits', 'wb').write(o)
im = bytearray(5)
for (w, h) in imgs:
    p = png(w, h)
    im += bytes([3]) + struct.pack('>H', len(p)) + p   # type != 2: u16 len + whole PNG
open(OUT + '/images', 'wb').write(im)

# ---------- /fnt : four system fonts ----------
styles = [0x48, 0x41, 0x40, 0x51]   # small plain, medium bold, medium plain, large bold (proportional)
f = bytearray(b'\0\0\0') + bytes([4])
for s in styles:
    f += struct.pack('>H', 2) + bytes([0, s])
open(OUT + '/fnt', 'wb').write(f)

# ---------- /audio : 11 tracks, each an empty one-track SMF ----------
# per track: present, loop, category (1 = music, 0 = effect), source (-1 = own data: u16 len + SMF)
midi = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')
a = bytearray(b'\0\0\0') + bytes([11])
for i in range(11):
    loop, music = (1, 1) if i == 0 else (0, 0)   # track 0: the menu music, looping
    a += bytes([1, loop, music, 0xFF]) + struct.pack('>H', len(midi)) + midi
open(OUT + '/audio', 'wb').write(a)

# ---------- 3D car view figures (Main.loadCar), blank placeholders ----------
# Body "N" (its byte size is Main.carFigureSizes[N]), shadows "N-shadow1".."N-shadow9", spoilers
# "N-spoilers-S" and wheels "N-wheels-W" for the upgrade levels 0..1 of slot bytes 3 and 4.
# Each holds only the two magic bytes of an MBAC model file: no model.
FIGURE = b'MB'
for n in range(4):
    names = [str(n)] + ['%d-shadow%d' % (n, k) for k in range(1, 10)]
    names += ['%d-spoilers-%d' % (n, k) for k in range(2)] + ['%d-wheels-%d' % (n, k) for k in range(2)]
    for name in names:
        open(OUT + '/' + name, 'wb').write(FIGURE)
