#!/usr/bin/env python3
"""Writes src/main/resources/tables (read by Main.loadTileTables, getSpriteCell).

Layout (report B section 5): 3 ignored bytes, byte 3 = table count; per table: column count C,
C bytes = byte width of each column, u16 BE row count R, R*C big-endian cells (first byte signed).

Table 0, the scenes (101 rows, one per scene id), as Main reads it:
  col 0 time window in ms (0 = none)      col 1 option count       col 2 list item count
  col 3 repaint every frame               col 4 has a menu slot    col 8 slot index
  col 9 slot label (0 = Main.getLabel(), else name 65+n)
  col 5 music: 1 + the track that starts on entering the scene (0 = the music stays as it is)
  cols 10-15 soft-key map (event id per key index, -128 = none)
  cols 16-31 list item label ids (name ids)
  cols 6-7 unused.
Table 1, the events: scene, event, target scene, check, action (0 = none).
Tables 2-4: unused (no column data yet).
Tables 5, 6, 7: load masks of the 228 names, 288 images, 11 audio tracks; bit 0 is in every
load request, so 1 = loaded by the first load (audio: 0, nothing plays on the way to the menu;
8 = the menu set: track 0, the menu music).
Tables 8-9: unused (no column data yet). Table 12, the five rivals (cols 0-3, all 0 for now):
the first start (no save) reads col 0 in Main.randomizeTargets. Tables 13-14: unused.
The garage (Main.getPrice, getValue2, getValueOf, getBonusRate, getMaxRowLevel, packTierFlag):
table 10, one row per car model 0-3 (= garage slot): col 0 price, col 1 upgrade price in % of
table 11, col 2 paint price, cols 3-15 the car's handling (VehicleAgent.loadStats).
Table 11, one row per upgrade 0-5 (slot bytes 0-5): col 0 base price.
Table 15, one row per row of the owned-car list: col 0 colour of its badge (0xRRGGBB).
Table 16, the preset cars, three per model (rows 3m..3m+2, rising value; Main.findCurrentRow):
col 0 model, cols 1-6 upgrade levels (0-4 for 0-2, 0-1 for 3-5), col 7 paint 0-4.
"""
import os
import struct
import sys

NONE = -128
SCENES = 101

# scene id -> fields; scenes not listed: no soft keys, no items, no slot
MAIN_MENU = 79
scene_rows = {
    0: {"repaint": 1},                   # splash, language choice (paintSplash)
    1: {"repaint": 1},                   # loading (paintWait), loads the menu set, then event 49
    MAIN_MENU: {"repaint": 1, "items": [48, 49, 50]},  # main menu (paintMainMenu)
    # garage: the 3D car turns on every garage screen (steerCar each frame), so all repaint.
    # Lists, their values and items come from Main.getValue/getSecondaryValue/getTextFor:
    14: {"repaint": 1},                  # upgrades, value targetY (paintRecordList)
    16: {"repaint": 1},                  # owned cars, value attrIndex (paintTimeList)
    18: {"repaint": 1},                  # cars for sale, value mode (paintScoreList)
    81: {"repaint": 1},                  # paint colours, value hunger (paintBonusList)
    # confirmations: slot 1 shows Main.getLabel (name and price)
    38: {"repaint": 1, "slot": 1},       # buy (getSlotLabel; paintResultsTotal)
    40: {"repaint": 1, "slot": 1},       # repaint (getRowLabel; paintBonusTotal)
    47: {"repaint": 1, "slot": 1},       # sell (getTimeLabel; paintResultsEnd)
    48: {"repaint": 1, "slot": 1},       # upgrade (getBonusLabel; paintRecordTotal)
}
scene_rows[MAIN_MENU]["music"] = 1       # the main menu plays track 0
events = [
    # scene, event, target, check, action
    (0, 58, 1, 0, 0),          # loader done -> loading
    (1, 49, MAIN_MENU, 0, 0),  # menu set loaded -> main menu
]

# garage: car models 0-3, money starts at 10000 (Main.resetProgress) with model 0 owned
car_prices = [
    # price, upgrade %, paint price
    [6000, 100, 500],
    [9000, 150, 750],
    [18000, 250, 1000],
    [35000, 400, 1500],
]
car_handling = [[0] * 13] * 4        # cols 3-15: handling, for the driving job (VehicleAgent)
upgrade_prices = [[1000], [1500], [1200], [2000], [2500], [3000]]
badge_colours = [[0xC00000], [0x0040C0], [0xE0C000], [0x008000], [0x202020]]
preset_cars = [
    # model, upgrades 0-5, paint
    [0, 0, 0, 0, 0, 0, 0, 0],
    [0, 1, 1, 1, 0, 0, 0, 1],
    [0, 2, 2, 2, 1, 1, 1, 2],
    [1, 0, 0, 0, 0, 0, 0, 3],
    [1, 1, 1, 1, 0, 0, 0, 4],
    [1, 2, 2, 2, 1, 1, 1, 0],
    [2, 0, 0, 0, 0, 0, 0, 1],
    [2, 1, 1, 1, 0, 0, 0, 2],
    [2, 2, 2, 2, 1, 1, 1, 3],
    [3, 0, 0, 0, 0, 0, 0, 4],
    [3, 1, 1, 1, 0, 0, 0, 0],
    [3, 3, 3, 3, 1, 1, 1, 1],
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
        row[5] = f.get("music", 0)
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
data += table([1], [[8]] + [[0]] * 10)
for _ in range(2):
    data += table([1], [])
data += table([4, 2, 2] + [2] * 13, [p + h for p, h in zip(car_prices, car_handling)])
data += table([2], upgrade_prices)
data += table([1, 1, 1, 1], [[0, 0, 0, 0]] * 5)
for _ in range(2):
    data += table([1], [])
data += table([4], badge_colours)
data += table([1] * 8, preset_cars)
assert len(data) <= 37570
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "tables")
open(out, "wb").write(data)
print(out, len(data), "bytes")
