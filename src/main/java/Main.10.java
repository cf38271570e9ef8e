import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {



    private static final void drawFrame(int i, int i1, int i2, int i3, boolean flag) {
            Graphics g = graphics;
            g.setColor(10070715);
            g.setColor(10070715);
            drawDebris(3, i, i1, 32);
            drawThickLine(i, i1, i2, i3, flag ? 0x555555 : 0x444444);
            drawMarker(i2, i3, flag);

    }

    private static final void drawHighlightedTile(final int i, final int i1, final int i2, final int i5, final boolean flag, final boolean b, final int n) {
            final Graphics g = graphics;
            if (b) {
                g.setColor(16768307);
            }
            if (b) {
                g.setColor(16768307);
                drawDebris(2, i, i1, 32);
            }
            drawThickLine(i, i1, i2, i5, (flag ? 5592405 : 4473924));
            if (b) {
                drawArrowHead(n, i, i1, i2, i5);
            }
    }

    private static final void drawMarker(final int i, final int i3, final int i5, final int i7, final boolean flag, final int n) {
            final Graphics g = graphics;
            drawThickLine(i, i3, i5, i7, (flag ? 5592405 : 4473924));
            if (n == 3 || n == 4) {
                g.setColor(flag ? 2250137 : 13175);
            } else {
                g.setColor(flag ? 7816209 : 5579264);
            }

            if (n == 4 || n == 6) {
                g.fillRect(i5 - 7, i7, 13, 1);
            } else {
                g.fillRect(i5, i7 - 7, 1, 13);
            }
            if (n == 3 || n == 4) {
                g.setColor(flag ? 5605597 : 3368635);
            } else {
                g.setColor(flag ? 16750882 : 14513920);
            }
            if (n == 4 || n == 6) {
                g.fillRect(i5 - 6, i7 + 1, 13, 1);
            } else {
                g.fillRect(i5 - 1, i7 - 6, 1, 13);
            }

    }

    /**
     * Draws a piece for tile 20..41. Tile 21, and values whose value mod 4 is 2 or 3 (except 20),
     * lie horizontally; the others lie vertically.
     */
    private static  void drawPieceSprite(final int i3, final int i4, final int i5, final int i6, final boolean b2, final boolean b, final int n3, final int n4, final int n5) {
        final Graphics g = graphics;
        int n6 = 0;
        int n7 = 0;
        if (n3 >= 38 && n3 <= 41 && b) {
            g.setColor(16768307);
            drawDebris(2, i3, i4, 32);
        }
        final boolean b3 = (n3 == 20) ? false
                : ((n3 == 21 || n3 % 4 == 2 || n3 % 4 == 3) ? true : false);
        if (b3) {
           drawHorizontalRoad(i5 - Main.halfTileSize, i6, tileSize, true, b2);
        } else {
            drawVerticalRoad(i5, i6 - Main.halfTileSize, tileSize, true, b2);
        }
        if (n3 >= 22 && n3 <= 41) {
            int n8;
            int n9;
            if (n3 >= 22 && n3 <= 25) {
                n8 = (b2 ? 11180407 : 7762252);
                n9 = (b2 ? 7829316 : 5788729);
            } else if (n3 >= 26 && n3 <= 29) {
                n8 = (b2 ? 7833634 : 5135638);
                n9 = (b2 ? 5596689 : 2962957);
            } else if (n3 >= 30 && n3 <= 33) {
                n8 = (b2 ? 16750882 : 10641686);
                n9 = (b2 ? 7816209 : 5517835);
            } else if (n3 >= 34 && n3 <= 37) {
                n8 = (b2 ? 2271982 : 1270154);
                n9 = (b2 ? 1144746 : 1003633);
            } else {
                n8 = (b2 ? 11180407 : 8943445);
                n9 = (b2 ? 7829316 : 555522);
            }
            // The inner stripe is inset by (tileSize-28)/2 at each end. For example, tileSize 32
            // gives 2.
            final int n10 = tileSize - 28 >> 1;
            final int n11 = b3 ? (i5 - Main.halfTileSize + n10) : (i6 - Main.halfTileSize + n10);
            final int n12 = (b3 ? i5 : i6) + Main.halfTileSize - n10;
            if (!b3 && n3 % 4 == 0) {
                n6 = 1;
            }
            if (b3 && n3 % 4 != 2) {
                n7 = 1;
            }
            g.setColor(n8);
            if (b3) {
                drawLineSegment(g, n11, i6 + n7, n12, i6 + n7);
                drawLineSegment(g, n11, i6 + (n7 + 1), n12, i6 + (n7 + 1));
            } else {
                drawLineSegment(g, i5 + (n6 + 1), n11, i5 + (n6 + 1), n12);
                drawLineSegment(g, i5 + n6, n11, i5 + n6, n12);
            }
            g.setColor(n9);
            if (b3) {
                drawLineSegment(g, n11, i6 + 2 - n7, n12, i6 + 2 - n7);
                drawLineSegment(g, n11, i6 + 2 - (n7 + 1), n12, i6 + 2 - (n7 + 1));
            } else {
                drawLineSegment(g, i5 + 2 - n6, n11, i5 + 2 - n6, n12);
                drawLineSegment(g, i5 + 2 - (n6 + 1), n11, i5 + 2 - (n6 + 1), n12);
            }
            if (n3 >= 38 && n3 <= 41 && b) {
                int n13 = 0;
                int n14 = 0;
                if (n3 == 39) {
                    n14 = 1;
                }
                if (n3 == 41) {
                    n13 = 1;
                }
                // Tiles 38..41 in screen mode add a randomly chosen frame 140 or 141, shifted one
                // pixel for 39 and 41.
                drawFrameAt(g, 140, i5 + 1 - n13, i6 + n14, nextRandom(2));
            }
        }
    }

    /**
     * Dispatches one tile flag to its drawer. Bit 0x40 of the cell value selects the lighter
     * colour set. Tiles 13..19 use sprites 92..98, except 15, 16 and 18, which draw nothing.
     */
    private static final void drawTileObject(int tile, final int worldX, final int worldY, byte n6, int i, int j, boolean screenMode, final int n10, final int n11, final int n12, final int n13) {
            final boolean b = (n6 & 0x40) != 0x0;
        final Graphics g = graphics;
        if (tile == 2) {
            drawFrame(n10, n11, n12, n13, b);

        } else if (tile >= 9 && tile <= 12) {
            drawHighlightedTile(n10, n11, n12, n13, b, screenMode, tile);
        } else if (tile == 8) {
            drawThickLine(n10, n11, n12, n13, (b ? 5592405 : 4473924));
            drawRoadSegment(n12, n13, worldX, worldY, b);
        } else if (tile == 3 || tile == 5 || tile == 4 || tile == 6) {
            drawMarker(n10, n11, n12, n13, b, tile);
        } else if (tile == 1) {
            g.setColor(10070715);
            drawDebris(3, n10, n11, 32);
            drawMarker(n12, n13, b);
            drawRoadSegment(n12, n13, worldX, worldY, b);
        } else if (tile >= 20 && tile <= 41) {
            drawPieceSprite(n10, n11, n12, n13, b, screenMode, tile, worldX, worldY);
        } else if (tile >= 13 && tile <= 19) {
            if (tile != 18 && tile != 15 && tile != 16) {
                final int n22 = 92 + tile - 13;
                drawFrame(g, n22, n10, n11);
            }
        }
    }

    /**
     * Draws an outline for the open sides of one cell, clipped to the 236x271 view at offsetX and
     * offsetY2. For about half the cells it also scatters decoration frames along those open
     * edges.
     */
    private static final void drawTileSelection(final boolean b, final int n, final int n2, final int n3, final int n4, final int n5) {
        final Graphics g = graphics;
        final int tileMask = getTileMask(n2, n3, n, false);
        int n6 = n4;
        int n7 = n5;
        int n8 = 0;
        int n9 = 0;
        // Mask bits 1, 2, 4 and 8 mark connected sides. When an adjacent pair is clear, the screen
        // corner (n6, n7) and the map corner (n8, n9) move by a tile, so the outline starts from
        // that corner.
        if ((tileMask & 0x3) == 0x0) {
            n6 += tileSize;
            n8 += 32;
        } else if ((tileMask & 0x6) == 0x0) {
            n6 += tileSize;
            n7 += tileSize;
            n8 += 32;
            n9 += 32;
        } else if ((tileMask & 0xC) == 0x0) {
            n7 += tileSize;
            n9 += 32;
        }
        final boolean b2 = n6 > cameraX;
        final boolean b3 = n7 < cameraY;
        final int n10 = n8 + n2 * 32;
        final int n11 = n9 + n3 * 32;
        g.setColor(0);
        if (!b2 && b3 && (tileMask & 0x3) == 0x0) {
            drawThickLine(n10, n11 - 1, n6, n11 - 1, n7, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (!b2 && b3 && (tileMask & 0xC) == 0x0) {
            drawThickLine(n6, n7, n10, n7, n11 - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (b2 && b3 && (tileMask & 0x9) == 0x0) {
            drawThickLine(n10, n11 - 1, n6, n11 - 1, n7, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (b2 && b3 && (tileMask & 0x6) == 0x0) {
            drawThickLine(n6 - 1, n7, n10, n7, n11 - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (!b2 && !b3 && (tileMask & 0x9) == 0x0) {
            drawThickLine(n6, n7 - 1, n10, n7 - 1, n11, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (!b2 && !b3 && (tileMask & 0x6) == 0x0) {
            drawThickLine(n10, n11, n6 - 1, n11, n7 - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (b2 && !b3 && (tileMask & 0x3) == 0x0) {
            drawThickLine(n6 - 1, n7 - 1, n10, n7 - 1, n11, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (b2 && !b3 && (tileMask & 0xC) == 0x0) {
            drawThickLine(n10, n11, n6, n11, n7 - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        }
        // (3*row + 7*col) is odd for exactly half the cells in a checker pattern, which thins out
        // the decorations. Cells with value 42 or 59 never get them.
        if ((n3 * 3 + n2 * 7) % 2 == 1 && n != 42 && n != 59) {
            boolean b4 = true;
            // Near focusCol, a cell skips decorations if value 42 or 59 lies within two columns of
            // it.
            if (n2 >= Main.selectedStyle - 4 && n2 <= Main.selectedStyle + 5) {
                final byte cellValue = getCellType(n2 - 1, n3);
                final byte cellValue2 = getCellType(n2 - 2, n3);
                final byte cellValue3 = getCellType(n2 + 1, n3);
                final byte cellValue4 = getCellType(n2 + 2, n3);
                if (cellValue == 42 || cellValue2 == 42 || cellValue3 == 42 || cellValue4 == 42 || cellValue == 59 || cellValue2 == 59 || cellValue3 == 59 || cellValue4 == 59) {
                    b4 = false;
                }
            }
            if (b4) {
                int n12 = n4 + Main.halfTileSize;
                final int n13 = n2 * 32 + 16;
                int n14 = n3 * 32;
                int n15 = n5;
                int n16 = n4;
                int n17 = n2 * 32;
                int n18 = n5 + Main.halfTileSize;
                final int n19 = n3 * 32 + 16;
                int n26;
                int n21;
                if (b3) {
                    n15 += tileSize;
                    n14 += 32;
                    n26 = 1;
                    n21 = 4;
                } else {
                    n26 = 4;
                    n21 = 1;
                }
                int n27;
                int n25;
                if (!b2) {
                    n16 += tileSize;
                    n17 += 32;
                    n27 = 8;
                    n25 = 2;
                } else {
                    n27 = 2;
                    n25 = 8;
                }
                final int n28 = n14 - n15;
                final int n29 = n13 - n12;
                final int n30 = n17 - n16;
                final int n31 = n19 - n18;
                // scatter decorations along the open edges, more of them on longer edges
                for (int i = 0; i < 2; ++i) {
                    int n33 = 0;
                    int n34 = 0;
                    int n35 = 0;
                    int n36 = 0;
                    int n37 = 0;
                    int n38 = 0;
                    int n39 = 0;
                    int n41 = 0;
                    int n40 = 0;
                    if (i == 0) {
                        if ((tileMask & n26) == 0x0 || (tileMask & n21) != 0x0) {
                            continue;
                        }
                        n40 = 130;
                        n33 = n12;
                        n35 = n29;
                        n34 = n15;
                        n36 = n28;
                        n37 = n28;
                        n38 = n2 * 101 + n3 * 47;
                        n39 = n3;
                        n41 = n2;
                    } else if (i == 1) {
                        if ((tileMask & n27) == 0x0 || (tileMask & n25) != 0x0) {
                            continue;
                        }
                        n40 = 133;
                        n33 = n16;
                        n35 = n30;
                        n34 = n18;
                        n36 = n31;
                        n37 = n30;
                        n38 = n2 * 149 + n3 * 83;
                        n39 = n2;
                        n41 = n3;
                    }
                    // n38 is a position hash. It is shifted by 0 to 2 and OR-ed with 0x133, which
                    // forces bits 0, 1, 4, 5 and 8 on, so the tests on bits 0x3 and 0x30 always
                    // fail. Only the 0xC and 0xC0 bits can enable placements.
                    final int n32 = (n38 >> abs(n39 - n41) % 3) | 0x133;
                    // Cell values 5/6 and 7/8 move the decoration to the next one or two frames
                    // after base 130 or 133.
                    if (n == 5 || n == 6) {
                        ++n40;
                    } else if (n == 7 || n == 8) {
                        n40 += 2;
                    }
                    final int abs = abs(n37);
                    // Longer edges get more slots: up to 4 at fifths when the length is 15 or more
                    // (only in non-highlight mode), 2 at thirds when it is 7 or more, and 1 at the
                    // midpoint when it is 3 or more.
                    if (!b && abs >= 15) {
                        if ((n32 & 0x3) == 0) {
                            drawFrameAt(Main.graphics, n40, n33 + (4 * n35) / 5, n34 + (4 * n36) / 5, 0);
                        }
                        if ((n32 & 0xC) == 0) {
                            drawFrameAt(Main.graphics, n40, n33 + (3 * n35) / 5, n34 + (3 * n36) / 5, 0);
                        }
                        if ((n32 & 0x30) == 0) {
                            drawFrameAt(Main.graphics, n40, n33 + (2 * n35) / 5, n34 + (2 * n36) / 5, 0);
                        }
                        if ((n32 & 0xC0) == 0) {
                            drawFrameAt(Main.graphics, n40, n33 + n35 / 5, n34 + n36 / 5, 0);
                        }
                    } else if (abs >= 7) {
                        if ((n32 & 0x3) == 0 || (n32 & 0xC) == 0) {
                            drawFrameAt(Main.graphics, n40, n33 + (2 * n35) / 3, n34 + (2 * n36) / 3, 0);
                        }
                        if ((n32 & 0x30) == 0 || (n32 & 0xC0) == 0) {
                            drawFrameAt(Main.graphics, n40, n33 + n35 / 3, n34 + n36 / 3, 0);
                        }
                    } else if (abs >= 3 && ((n32 & 0x3) == 0 || (n32 & 0xC) == 0 || (n32 & 0x30) == 0 || (n32 & 0xC0) == 0)) {
                        drawFrameAt(Main.graphics, n40, n33 + (n35 >> 1), n34 + (n36 >> 1), 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the visible cell window in two passes. With screenMode true it walks rows
     * health..maxPower and columns combo..ammo, reads each cell with getCellType and caches it in
     * payload; with screenMode false it reads the cached values back instead. The false pass must
     * follow a true pass over the same window, or payload holds stale or short data.
     */
    private static final void renderMap(boolean screenMode) {
        int n15 = 0;
        int n17 = 0;
        boolean b = (Main.clock.now >> 9 & 0x1) == 0x0;
        int n4 = 0;
        int n5 = Main.tileSize * Main.firstRow - Main.parallaxY;
        // n5 is the screen y of row i. It starts at tileSize*health - altIndex and grows by
        // tileSize per row, so altIndex acts as the vertical scroll within the map.
        for (int i = Main.firstRow; i <= Main.lastRow; ++i) {
            int j = Main.tileSize * Main.firstCol - Main.parallaxX;
            if (screenMode) {
                n15 = -1;
                n17 = -1;
            }
            for (int k = Main.firstCol; k <= Main.lastCol; ++k) {
                byte cellValue;
                if (screenMode) {
                    // payload is indexed by n4 in row-major order over the window, so it needs at
                    // least (maxPower-health+1)*(ammo-combo+1) bytes. renderOverlays walks it in
                    // the same order and relies on the same layout.
                    cellValue = Main.payload[n4] = getCellType(k, i);
                    byte tileFlag;
                    if ((tileFlag = getTileFlag(k, i)) != 0) {
                        // The perspective offset n17 is worked out once per row, at the first cell
                        // with a tile flag, and reused for every later cell in that row. n15 = -1
                        // marks that it has not been set yet.
                        if (n15 == -1) {
                            n15 = i * 32 + 16;
                            // Dividing by 271 scales the distance from the view centre
                            // (offsetY2+135) to tileSize. For example, tileSize 32 and a row 135
                            // px below the centre gives 135*32/271 = 15.
                            n17 = (n5 - Main.viewY - 135) * Main.tileSize / 271;
                        }
                        final int n18 = k * 32 + 16;
                        // The horizontal offset works the same way, using centre offsetX+118 and a
                        // divisor of 236, so the far end (n12, n13) leans away from the view
                        // centre.
                        drawTileObject(tileFlag, k, i, cellValue, j, n5, b, n18, n15, n18 + (j - Main.viewX - 118) * Main.tileSize / 236, n15 + n17);
                    }
                } else {
                    cellValue = Main.payload[n4];
                }
                ++n4;
                // Cell values 3, 5 and 7 get edge decorations in the screen pass; 4, 6 and 8 get
                // them in the cached pass.
                if ((screenMode && (cellValue == 3 || cellValue == 5 || cellValue == 7)) || (!screenMode && (cellValue == 4 || cellValue == 6 || cellValue == 8))) {
                    drawTileSelection(screenMode, cellValue, k, i, j, n5);
                }
                j += Main.tileSize;
            }
            n5 += Main.tileSize;
        }
        renderOverlays(screenMode);
    }

    /**
     * Fills terrain cells over the same window and in the same payload order as renderMap. Values
     * 42 and 59 are drawn only in the cached pass, and the frame set passed down is 59 when
     * screenMode is true and 60 otherwise.
     */
    private static  void renderOverlays(boolean screenMode) {
        final Graphics g = graphics;
        final int n2 = screenMode ? 59 : 60;
        int n3 = 0;
        int n4 = tileSize * Main.firstRow - parallaxY;
        for (int i = firstRow; i <= lastRow; ++i) {
            int j = tileSize * Main.firstCol - parallaxX;
            for (int k = firstCol; k <= lastCol; ++k) {
                final byte b = payload[n3++];
                if ((screenMode && (b == 3 || b == 5 || b == 7)) || (!screenMode && (b == 4 || b == 6 || b == 8 || b == 42 || b == 59))) {
                    drawTerrainCell(g, k, i, b, j, n4, Main.tileSize, n2);
                }
                j += Main.tileSize;
            }
            n4 += Main.tileSize;
        }
    }

    /**
     * Fills one cell with its terrain colour (the minimap's, from terrainColor), then draws its
     * border.
     */
    private static void drawTerrainCell(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int tileMask = getTileMask(n, n2, n3, false);
        if (n3 >= 3 && n3 < 8) {
            graphics.setColor(terrainColor(n3));
        } else {
            graphics.setColor(terrainColor(n3));
        }
        graphics.fillRect(n4, n5, n6, n6);
        // If any adjacent pair of mask bits is clear, a frame from set n7 is drawn, indexed by the
        // raw mask, and nothing else.
        if (!((tileMask & 0x3) != 0x0 && (tileMask & 0x6) != 0x0 && (tileMask & 0x9) != 0x0 && (tileMask & 0xC) != 0x0)) {
            drawFrameAt(graphics, n7, n4, n5, tileMask);
            return;
        }
        // Each check below draws an 8 px black edge with a 2 px grey line inside it, on the side
        // whose mask bit is the only one clear among four that are not all zero.
        if ((tileMask & 0xE) != 0x0 && (tileMask & 0x1) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(n4, n5, n6, 8);
            graphics.setColor(3355443);
            graphics.fillRect(n4, n5 + 8, n6, 2);
            return;
        }
        if ((tileMask & 0xB) != 0x0 && (tileMask & 0x4) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(n4, n5 + n6 - 8, n6, 8);
            graphics.setColor(3355443);
            graphics.fillRect(n4, n5 + n6 - 8 - 1 - 1, n6, 2);
            return;
        }
        if ((tileMask & 0x7) != 0x0 && (tileMask & 0x8) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(n4, n5, 8, n6);
            graphics.setColor(3355443);
            graphics.fillRect(n4 + 8, n5, 2, n6);
            return;
        }
        if ((tileMask & 0xD) != 0x0 && (tileMask & 0x2) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(n4 + n6 - 8, n5, 8, n6);
            graphics.setColor(3355443);
            graphics.fillRect(n4 + n6 - 8 - 1 - 1, n5, 2, n6);
            return;
        }
        // Only a fully set mask (15) goes on to the corner test; any other mask draws nothing
        // more.
        if (tileMask != 15) {
            return;
        }
        // Corner index 1 to 4 selects the top-left, top-right, bottom-right or bottom-left 10x10
        // notch; any other index draws nothing.
        final int cornerIndex = getCornerIndex(n, n2, n3);
        if (cornerIndex == 1) {
            graphics.setColor(3355443);
            graphics.fillRect(n4, n5, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(n4, n5, 8, 8);
        } else if (cornerIndex == 2) {
            graphics.setColor(3355443);
            graphics.fillRect(n4 + n6 - 8 - 1 - 1, n5, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(n4 + n6 - 8, n5, 8, 8);
        } else if (cornerIndex == 3) {
            graphics.setColor(3355443);
            graphics.fillRect(n4 + n6 - 8 - 1 - 1, n5 + n6 - 8 - 1 - 1, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(n4 + n6 - 8, n5 + n6 - 8, 8, 8);
        } else {
            if (cornerIndex != 4) {
                return;
            }
            graphics.setColor(3355443);
            graphics.fillRect(n4, n5 + n6 - 8 - 1 - 1, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(n4, n5 + n6 - 8, 8, 8);
        }
    }

}
