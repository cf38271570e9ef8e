#!/usr/bin/env python3
"""Writes src/main/resources/levels (read by Main.loadLevel): the city in its plainest working form.

Layout: u16 BE length L, then entry 0 (L bytes):
  W, H; W*H terrain bytes (row-major; 1 road, 3 building: blocked); W*H object bytes (0 none,
  42-46 challengers 0-4, 47-49 rivals 5-7, 50 garage: each NPC car's start cell);
  courses: u16 S1 (bytes of the records), count N1, N1 records [id][n][n * (x, y, dir)]:
    point 0 is the start, the others the checkpoints; dir 0 up, 1 right, 2 down, 3 left;
    course 12 is the player's start in the city;
  routes: u16 S2 (bytes of the records + 1, Main.readSpriteHeader copies S2 - 1), count N2,
    N2 records [id][m][m * node], node = [nodeId][x][y][k][k * successor id]; route c is the
    waypoint graph the AI cars follow on course c.
The city is a grid of 3-tile roads every 12 tiles (road centres 6, 18, ..., 114).
"""
import os
import struct
import sys

W = H = 120
ROAD, BUILDING = 1, 3
CENTRES = [6 + 12 * k for k in range(10)]

terrain = bytearray([BUILDING]) * (W * H)
for c in CENTRES:
    for d in (-1, 0, 1):
        for t in range(CENTRES[0] - 1, CENTRES[-1] + 2):
            terrain[(c + d) * W + t] = ROAD   # east-west road, row c + d
            terrain[t * W + c + d] = ROAD     # north-south road, column c + d

# NPC start cells (object codes 42-50), all on roads; challenger 0 up the road from the player.
npc = {42: (54, 48), 43: (30, 30), 44: (78, 30), 45: (30, 78), 46: (78, 78),
       47: (18, 54), 48: (90, 54), 49: (54, 90), 50: (66, 62)}
objects = bytearray(W * H)
for code, (x, y) in npc.items():
    assert terrain[y * W + x] == ROAD
    objects[y * W + x] = code


def loop(a, b, c, d):
    """Clockwise loop over the road centres a..c (x) and b..d (y): corners and midpoints."""
    x0, y0, x1, y1 = CENTRES[a], CENTRES[b], CENTRES[c], CENTRES[d]
    mx, my = (x0 + x1) // 2, (y0 + y1) // 2
    # start on the top road heading right, then the corners, clockwise
    return [(mx, y0, 1), (x1, y0, 2), (x1, my, 2), (x1, y1, 3), (mx, y1, 3),
            (x0, y1, 0), (x0, my, 0), (x0, y0, 1)]


courses = [loop(a, b, a + w, b + h) for (a, b, w, h) in [
    (1, 1, 2, 2), (5, 1, 2, 2), (1, 5, 2, 2), (5, 5, 2, 2), (3, 3, 2, 2),
    (0, 0, 4, 3), (4, 0, 5, 3), (0, 5, 4, 4), (4, 5, 5, 4), (1, 2, 7, 5),
    (2, 1, 5, 7), (0, 0, 9, 9)]]
courses.append([(54, 55, 0)])   # 12: the player's start, heading up

course_block = bytearray()
for i, pts in enumerate(courses):
    course_block += bytes([i, len(pts)])
    for p in pts:
        course_block += bytes(p)

# one route per course: its points in a ring, each leading to the next
route_block = bytearray()
for i, pts in enumerate(courses):
    route_block += bytes([i, len(pts)])
    for j, (x, y, _) in enumerate(pts):
        route_block += bytes([j, x, y, 1, (j + 1) % len(pts)])

entry = bytearray([W, H]) + terrain + objects
entry += struct.pack(">H", len(course_block)) + bytes([len(courses)]) + course_block
entry += struct.pack(">H", len(route_block) + 1) + bytes([len(courses)]) + route_block
assert max(entry) <= 127 and len(entry) <= 37570
data = struct.pack(">H", len(entry)) + entry
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "levels")
open(out, "wb").write(data)
print(out, len(data), "bytes")
