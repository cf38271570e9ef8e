#!/usr/bin/env python3
"""Writes src/main/resources/tables (read by Main.loadTileTables, getSpriteCell).

Layout (report B section 5): 3 ignored bytes, byte 3 = table count; per table: column count C,
C bytes = byte width of each column, u16 BE row count R, R*C big-endian cells (first byte signed).

Table 0, the scenes (101 rows, one per scene id), as Main reads it:
  col 0 time window in ms (0 = none)      col 1 option count       col 2 list item count
  col 3 repaint every frame               col 4 has a menu slot    col 8 slot index
  col 9 slot label (0 = Main.getLabel(), else name 65+n)
  cols 10-15 soft-key map (event id per key index, -128 = none)
  cols 16-31 list item label ids (name ids)
  cols 5-7 unused.
Table 1, the events: scene, event, target scene, check, action (0 = none).
Tables 2-4: unused (no column data yet).
Tables 5, 6, 7: load masks of the 228 names, 288 images, 11 audio tracks; bit 0 is in every
load request, so 1 = loaded by the first load (audio: 0, nothing plays on the way to the menu).
Tables 8, 9, 11: unused (no column data yet).
Table 10, the four car types (VehicleAgent.loadStats): 0 price, 1 upgrade %, 2 repaint price (0 for
now), 3 length, 4 width (world units, 1536 a pixel), 5 turn rate, 6 speed of full turning,
7 mass (4096 = 1), 8 grip, 9 braking, 10 top speed, 11 low band, 12 acceleration,
13 acceleration above the low band (speeds as squared velocity / 4096), 14 max range / 2, 15 min range.
Table 12, the five challengers: 0 target and 1 stake (0 for now; the first start (no save) reads
col 0 in Main.randomizeTargets), 2 their car (row of table 16), 3 facing (0 up, 1 right, 2 down, 3 left).
Table 13, the three rivals 5-7: 0 car type, 1 paint, 2 facing.
Tables 14, 15: unused (no column data yet).
Table 16, twelve preset cars (three per type): 0 car type, 1-6 upgrades, 7 paint.
"""
import os
import struct
import sys

NONE = -128
SCENES = 101

# scene id -> fields; scenes not listed: no soft keys, no items, no slot
MAIN_MENU = 79
# the game: new game or continue, loading, the city
GAME_LOAD, GAME_PREPARE, CITY, CITY_MAP, RACE_OVER = 44, 45, 46, 43, 42
MAP, BACK = 39, 40  # soft-key events, named by their labels (strings 39, 40)
scene_rows = {
    0: {"repaint": 1},                   # splash, language choice (paintSplash)
    1: {"repaint": 1},                   # loading (paintWait), loads the menu set, then event 49
    MAIN_MENU: {"repaint": 1, "items": [48, 49, 50]},  # main menu (paintMainMenu)
    GAME_LOAD: {"repaint": 1},           # loading (paintLoading), loads the game set, then event 49
    GAME_PREPARE: {"repaint": 1},        # loading (paintLoading), builds the city (completePreparation), then 49
    CITY: {"repaint": 1, "keys": [MAP] + [NONE] * 5},  # driving in the city (paintGame, updatePlaying); meeting a car fires 53/54/55
    CITY_MAP: {"repaint": 1, "keys": [BACK, BACK] + [NONE] * 4},  # the city with the minimap (paintMap, updateFrame)
    RACE_OVER: {"repaint": 1},           # a race just ended (paintGame, updateGameOver): 56 won, 57 lost, 51 no result
}
events = [
    # scene, event, target, check, action
    (0, 58, 1, 0, 0),          # loader done -> loading
    (1, 49, MAIN_MENU, 0, 0),  # menu set loaded -> main menu
    (MAIN_MENU, 49, GAME_LOAD, 0, 0),  # new game or continue done (onStartGame, onContinueGame) -> loading
    (GAME_LOAD, 49, GAME_PREPARE, 0, 0),  # game set loaded -> building the city
    (GAME_PREPARE, 49, CITY, 0, 0),       # city built -> the city
    (CITY, MAP, CITY_MAP, 0, 0),          # left soft key -> the minimap
    (CITY_MAP, BACK, CITY, 0, 0),         # soft key -> back to driving
    (CITY, 50, RACE_OVER, 0, 0),          # a race finished (finishLane)
    (RACE_OVER, 51, CITY, 0, 0),          # no result to show -> back to the city
]


def table(widths, rows):
    out = bytearray([len(widths)]) + bytes(widths) + struct.pack(">H", len(rows))
    for row in rows:
        for w, v in zip(widths, row):
            out += (v & ((1 << (8 * w)) - 1)).to_bytes(w, "big")
    return out


def scene_table():
    widths = [2, 1, 1, 1, 1, 1, 1, 1, 1, 1] + [2] * 6 + [2] * 16
    rows = []
    for s in range(SCENES):
        f = scene_rows.get(s, {})
        row = [0] * 32
        row[0] = f.get("time", 0)
        row[1] = f.get("options", 0)
        items = f.get("items", [])
        row[2] = len(items)
        row[3] = f.get("repaint", 0)
        row[4] = 1 if "slot" in f else 0
        row[8] = f.get("slot", 0)
        row[9] = f.get("label", 0)
        keys = f.get("keys", [NONE] * 6)
        row[10:16] = keys
        row[16:16 + len(items)] = items
        rows.append(row)
    return table(widths, rows)


data = bytearray(b"\0\0\0\x11")
data += scene_table()
data += table([1, 2, 1, 2, 2], events)
for _ in range(3):
    data += table([1], [])
data += table([1], [[1]] * 228)
data += table([1], [[1]] * 288)
data += table([1], [[0]] * 11)
for _ in range(2):
    data += table([1], [])
data += table([4] * 16, [  # car types 0-3
    [0, 0, 0, 33792, 16896, 8, 2304, 4096, 1500, 300, 30000, 2304, 250, 300, 10, 5],
    [0, 0, 0, 36864, 18432, 8, 2304, 4096, 1500, 300, 36864, 2304, 250, 320, 10, 5],
    [0, 0, 0, 39936, 18432, 8, 2304, 4096, 1600, 300, 44000, 2304, 260, 340, 10, 5],
    [0, 0, 0, 43008, 19968, 8, 2304, 4096, 1700, 300, 52000, 2304, 260, 360, 10, 5],
])
data += table([1], [])
data += table([1, 1, 1, 1], [  # challengers 0-4
    [0, 0, 0, 0],
    [0, 0, 2, 0],
    [0, 0, 4, 2],
    [0, 0, 6, 3],
    [0, 0, 8, 1],
])
data += table([1, 1, 1], [  # rivals 5-7
    [1, 0, 1],
    [2, 1, 3],
    [3, 2, 2],
])
for _ in range(2):
    data += table([1], [])
data += table([1] * 8, [  # preset cars
    [0, 0, 0, 0, 0, 0, 0, 0],
    [0, 0, 0, 0, 0, 0, 0, 1],
    [0, 0, 0, 0, 0, 0, 0, 2],
    [1, 0, 0, 0, 0, 0, 0, 0],
    [1, 0, 0, 0, 0, 0, 0, 1],
    [1, 0, 0, 0, 0, 0, 0, 2],
    [2, 0, 0, 0, 0, 0, 0, 0],
    [2, 0, 0, 0, 0, 0, 0, 1],
    [2, 0, 0, 0, 0, 0, 0, 2],
    [3, 0, 0, 0, 0, 0, 0, 0],
    [3, 0, 0, 0, 0, 0, 0, 1],
    [3, 0, 0, 0, 0, 0, 0, 2],
])
assert len(data) <= 37570
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "tables")
open(out, "wb").write(data)
print(out, len(data), "bytes")
