#!/usr/bin/env python3
"""Writes src/main/resources/tables (read by Main.loadTables, getTableCell).

Layout: 3 ignored bytes, byte 3 = table count; per table: column count C,
C bytes = byte width of each column, u16 BE row count R, R*C big-endian cells (first byte signed).

Table 0, the scenes (101 rows, one per scene id), as Main reads it:
  col 0 time window in ms (0 = none)      col 1 own list (1: the scene's list is Main.getValue/
  getSecondaryValue/getTextFor, moved by up/down in handleKeyAction)   col 2 list item count
  col 3 repaint every frame               col 4 has a menu slot    col 8 slot index
  col 9 slot label (0 = Main.getLabel(), else name 65+n)
  col 5 music: 1 + the track that starts on entering the scene (0 = the music stays as it is)
  col 6 the action (ACT_*) run on entering the scene (0 = none)
  col 7 the check (CHECK_*) that the action of col 6 needs (0 = none)
  cols 10-15 soft-key map (event id per key index, -128 = none)
  cols 16-31 list item label ids (name ids)
A scene with a time window (col 0) fires event 49 when the window is over.
Table 1, the events: scene, event, target scene, check, action (0 = none); a row with a target
and an action runs the action, then opens the target. An event is a soft
key's id (also its label: name id), a list item's label id (fired by action ITEM), -(game action)
(-1 up, -6 down, -2 left, -5 right, -8 fire) or one of the code's own (48 any key, 49 step done,
50-57 race, 58 loaded). The check ids (Main.isActionAllowed) and action ids (Main.runAction) are
the CHECK_* and ACT_* below.
Tables 2-4: unused (no column data yet).
Tables 5, 6, 7: load masks of the 228 names, 288 images, 11 audio tracks; bit 0 is in every
load request, so 1 = loaded by the first load (audio: 0, nothing plays on the way to the menu;
8 = the menu set: track 0, the menu music).
Tables 8-9: unused (no column data yet).
Table 14, the races (24 rows: 0-4 challengers, 5-9 replays, 12-23 rivals 12 + 4 * rival + variant;
row = completed index for the records): col 0 track (name 166+n, best time n, course n of /levels),
1 opponents (AI cars), 2 race type (name 206+n; laps Main.getSpeedClass: 1, 2, 3, 4, 2 knockout),
3 completed index (the records entry a win completes, Main.unlockRaceRewards), 4 unlock id (-1 none).
Plain values: track = row % 12; challengers 1 opponent, 1 lap (replays 2 laps); rivals 2 opponents,
the variant's type (sprint, 2 laps, 3 laps, knockout).
The garage (Main.getPrice, getResaleValue, getValueOf, getUpgradePrice, getPaintPrice, packTierFlag):
table 10, one row per car model 0-3 (= garage slot): col 0 price, col 1 upgrade price in % of
table 11, col 2 paint price; cols 3-15 the car's handling (VehicleAgent.loadStats): 3 length, 4 width
(world units, 1536 a pixel), 5 turn rate, 6 speed of full turning, 7 mass (4096 = 1), 8 grip, 9 braking,
10 top speed, 11 low band, 12 acceleration, 13 acceleration above the low band (speeds as squared
velocity / 4096), 14 max range / 2, 15 min range.
Table 11, one row per upgrade 0-5 (slot bytes 0-5): col 0 base price.
Table 15, one row per row of the owned-car list: col 0 colour of its badge (0xRRGGBB).
Table 16, the preset cars, three per model (rows 3m..3m+2, rising value; Main.findPresetRow):
col 0 model, cols 1-6 upgrade levels (0-4 for 0-2, 0-1 for 3-5), col 7 paint 0-4.
Table 12, the five challengers: 0 target (points; Main.randomizeTargets draws it +-20), 1 stake
(money, scaled by target and points in Main.resetRound), 2 their car (row of table 16), 3 facing
(0 up, 1 right, 2 down, 3 left).
Table 13, the three rivals 5-7: 0 car type, 1 paint, 2 facing.
"""
import os
import struct
import sys

NONE = -128
SCENES = 101

# Check ids (Main.isActionAllowed): the code's uncalled predicates.
CHECK_SOUND = 1              # isSoundSupported
CHECK_PAUSE = 2              # isPauseSupported
CHECK_CAN_PLAY = 3           # canPlay
CHECK_NEW_GAME = 4           # isNewGame
CHECK_FINISHED = 5           # isFinished
CHECK_NEW_REWARD = 6         # hasNewReward
CHECK_CAREER_GOAL = 7        # isCareerGoalReached
CHECK_NEW_BEST_TIME = 8      # isNewBestTime
CHECK_TWO_OR_MORE = 9        # hasTwoOrMore
CHECK_NEUTRAL = 10           # isNeutral
CHECK_AFFORD_DOUBLE = 11     # canAffordDouble
CHECK_HAS_ENOUGH = 12        # hasEnough
CHECK_WON_CAR_BET = 13       # wonCarBet
CHECK_LOST_CAR_BET = 14      # lostCarBet
CHECK_DOUBLE_AGAIN = 15      # canDoubleAgain
CHECK_RACE_FOR_CAR = 16      # canRaceForCar
CHECK_AFFORD_PAINT = 17      # canAffordPaint
CHECK_AFFORD_UPGRADE = 18    # canAffordUpgrade
CHECK_AFFORD = 19            # canAfford
CHECK_MORE_THAN_ONE = 20     # hasMoreThanOne
CHECK_FEWER_THAN_FOUR = 21   # hasFewerThanFour

# Action ids (Main.runAction): the code's uncalled handlers.
ACT_ITEM = 1                 # fire the selected list item's label id as an event (menus)
ACT_BACK = 2                 # back to the scene this one was opened from
ACT_EXIT = 3                 # exit screen (scene 63), then task 8 exitGame (destroyApp saves)
ACT_MAIN_MENU = 4            # goToMenuScene: the main menu, no way back
ACT_TOGGLE_SOUND = 5         # toggleSound: music off (volume 0) / on (volume 3), saved
ACT_CHANGE_VOLUME = 6        # changeVolume: left/right on the volume item, 0-4, saved
ACT_TOGGLE_OPTION = 7        # toggleStickyThrottle: the saved option (VehicleAgent sticky throttle)
ACT_INFO_SCREEN = 8          # showInfoScreen
ACT_START_GAME = 10          # onStartGame (new game)
ACT_CONTINUE_GAME = 11       # onContinueGame
ACT_RELOAD_LEVEL = 12        # onReloadLevel
ACT_RESTART_LEVEL = 13       # onRestartLevel
ACT_RESTART_MISSION = 14     # onRestartMission
ACT_RESET_GAME = 15          # onResetGame
ACT_LOAD_STARTED = 16        # onLoadStarted
ACT_LOAD_CANCELLED = 17      # onLoadCancelled
ACT_LOAD_FAILED = 18         # onLoadFailed
ACT_QUIT_TO_MENU = 19        # task 0: onQuitToMenu
ACT_RETURN_TO_MENU = 20      # task 2: onReturnToMenu
ACT_START_MISSION = 21       # onStartMission
ACT_ABORT_LOADING = 22       # abortLoading
ACT_SAVE = 23                # task 3: saveGame
ACT_PREPARE = 24             # task 9: completePreparation
ACT_LOAD_ALL = 25            # task 1: loadAllResources
ACT_INIT_RENDER = 26         # task 4: initRender (3D car view)
ACT_LOAD_CAR = 27            # task 7: loadCar
ACT_RELEASE = 28             # task 10: releaseResources
ACT_RESET_SCORES = 30        # resetScores
ACT_RECORD_TIME = 31         # recordTime
ACT_INTERACT = 32            # tryInteract
ACT_SAVE_SELECTION = 33      # saveSelection
ACT_STAKE_CAR = 34           # stakeChallengerCar
ACT_DOUBLE_STAKE = 35        # doubleStake
ACT_SETTLE = 36              # settle
ACT_REFRESH_SLOTS = 37       # refreshSlots
ACT_SELECT_OWNED_CAR = 38    # selectOwnedCar
ACT_SELL_CAR = 39            # sellCurrentCar
ACT_BUY_CAR = 40             # buySelectedCar
ACT_REPAINT_CAR = 41         # repaintCar
ACT_UPGRADE_SLOT = 42        # upgradeSlot
ACT_SAVE_AND_STOP = 44       # saveAndStopTrack
ACT_FAILURE = 45             # onFailure
ACT_MAIN_LANE = 46           # updateMainLane
ACT_FINISH_CAREER = 47       # markCareerFinished
ACT_UNLOCK_REWARDS = 48      # unlockRaceRewards
ACT_UNLOCK_ALL = 49          # unlockEverything
ACT_OPEN_PAUSE_MENU = 50     # openPauseMenu
ACT_SHOW_SPLASH = 51         # showSplash
ACT_RESTART = 52             # requestRestart
ACT_RESET_SCENE = 53         # resetScene
ACT_SYNC_CLOCK = 54          # syncClock
ACT_START_CLOCK = 55         # startClock
ACT_STOP_CLOCK = 56          # stopClock
ACT_SHOW_CAR = 57            # initRender, loadCar: the 3D view shows the current car
ACT_RELEASE_RENDER = 58      # releaseRender
ACT_RESET_ROUND = 59         # resetRound: a challenger's stake and points
ACT_INIT_RIVAL_RACE = 60     # initRivalRace: a rival's race, prize and points


def keys(select=NONE, back=NONE):
    # soft-key map: index 5 = select (fire, left soft), index 3 = back (right soft)
    return [NONE, NONE, NONE, back, NONE, select]


# scene id -> fields; scenes not listed: no soft keys, no items, no slot
MAIN_MENU = 79
# the game: new game or continue, loading, the city
GAME_LOAD, GAME_PREPARE, CITY, CITY_MAP, RACE_OVER = 44, 45, 46, 43, 42
MAP = 39  # soft-key event, named by its label (string 39)
SELECT, BACK, NEXT = 8, 9, 10  # soft keys Select, Back, Next (strings 8-10)
scene_rows = {
    0: {"repaint": 1},                   # splash, language choice (paintSplash)
    1: {"repaint": 1},                   # loading (paintWait), loads the menu set, then event 49
    # garage: the 3D car turns on every garage screen (steerCar each frame), so all repaint.
    # Lists, their values and items come from Main.getValue/getSecondaryValue/getTextFor:
    14: {"repaint": 1, "options": 1, "keys": keys(SELECT, BACK)},  # upgrades, value selectedUpgrade (paintUpgradeList)
    16: {"repaint": 1, "options": 1, "keys": keys(SELECT, BACK)},  # owned cars, value selectedOwnedCar (paintOwnedCarList)
    18: {"repaint": 1, "options": 1, "keys": keys(SELECT, BACK)},  # cars for sale, value selectedCarForSale (paintCarsForSaleList)
    81: {"repaint": 1, "options": 1, "keys": keys(SELECT, BACK)},  # paint colours, value selectedPaint (paintColourList)
    # confirmations: slot 1 shows Main.getLabel (name and price); select does it, back returns
    38: {"repaint": 1, "slot": 1, "keys": keys(SELECT, BACK)},  # buy (getPriceLabel; paintBuyConfirm)
    40: {"repaint": 1, "slot": 1, "keys": keys(SELECT, BACK)},  # repaint (getPaintLabel; paintRepaintConfirm)
    47: {"repaint": 1, "slot": 1, "keys": keys(SELECT, BACK)},  # sell (getResaleLabel; paintSellConfirm)
    48: {"repaint": 1, "slot": 1, "keys": keys(SELECT, BACK)},  # upgrade (getUpgradeLabel; paintUpgradeConfirm)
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

# The garage (NPC car 8, event 53): its menu (paintGarageMenu, title 54) over the 3D view of the
# current car, loaded on entering the menu; the lists and confirmations return to the menu, which
# reloads the car; back leaves to the city and frees the view. Items: name ids 28-32.
GARAGE = 39
CARS, BUY, SELL, UPGRADES, PAINT = range(28, 33)
scene_rows[GARAGE] = {"repaint": 1, "items": [CARS, BUY, SELL, UPGRADES, PAINT], "keys": keys(SELECT, BACK),
                      "enter": ACT_SHOW_CAR}
events += [
    (CITY, 53, GARAGE, 0, 0),
    (GARAGE, SELECT, 0, 0, ACT_ITEM),
    (GARAGE, CARS, 16, 0, 0),
    (GARAGE, BUY, 18, CHECK_FEWER_THAN_FOUR, 0),
    (GARAGE, SELL, 47, CHECK_MORE_THAN_ONE, 0),
    (GARAGE, UPGRADES, 14, 0, 0),
    (GARAGE, PAINT, 81, 0, 0),
    (GARAGE, BACK, CITY, 0, ACT_RELEASE_RENDER),
    (16, SELECT, GARAGE, 0, ACT_SELECT_OWNED_CAR),       # pick the car to drive
    (18, SELECT, 38, CHECK_AFFORD, 0),
    (14, SELECT, 48, CHECK_AFFORD_UPGRADE, 0),
    (81, SELECT, 40, CHECK_AFFORD_PAINT, 0),
    (38, SELECT, GARAGE, 0, ACT_BUY_CAR),     # buy
    (40, SELECT, GARAGE, 0, ACT_REPAINT_CAR),            # repaint
    (47, SELECT, GARAGE, 0, ACT_SELL_CAR),        # sell
    (48, SELECT, GARAGE, 0, ACT_UPGRADE_SLOT),         # upgrade
    (14, BACK, GARAGE, 0, 0),
    (16, BACK, GARAGE, 0, 0),
    (18, BACK, GARAGE, 0, 0),
    (81, BACK, GARAGE, 0, 0),
    (38, BACK, 0, 0, ACT_BACK),                        # back to the list
    (40, BACK, 0, 0, ACT_BACK),
    (47, BACK, 0, 0, ACT_BACK),                        # back to the menu
    (48, BACK, 0, 0, ACT_BACK),
]

# Races (issue 6). Meeting a challenger (55) opens 35 (their mood; resetRound), select goes on to
# the stake (15): race, double it, or race for their car. Meeting a rival (54) opens their race (75;
# initRivalRace). Racing: 64 pays the stake (settle) and loads, 65 starts the race (onStartMission),
# 66 counts 3-2-1, the race runs in the city scene (46) until one finishes (50 -> 42); won (56):
# time and best time (13, recorded if better), money and points (68, the race's records entry and
# unlock); lost (57): money and points (69; a car staked is gone: the next owned car is chosen);
# 67 takes the race off the map (resetScene) and returns to the city. The right soft key in the
# city (Menu) opens the pause menu of a race (4: resume, restart, quit: lost, 71) or of the city
# (2: resume, quit to the main menu through 70). Name ids 11-17 label the items and the key.
RACE, DOUBLE, CAR, RESUME, RESTART, QUIT, MENU = range(11, 18)
MEET, STAKE, DOUBLED, CAR_BET, RIVAL = 35, 15, 17, 19, 75
RACE_LOAD, RACE_START, COUNTDOWN, RACE_END, WON, WON_MONEY, LOST_MONEY = 64, 65, 66, 67, 13, 68, 69
PAUSE, CITY_MENU, QUIT_STEP, FORFEIT = 4, 2, 70, 71
scene_rows.update({
    MEET: {"repaint": 1, "slot": 1, "keys": keys(SELECT, BACK), "enter": ACT_RESET_ROUND},  # getStatusText (paintChallengerDialog)
    STAKE: {"repaint": 1, "slot": 1, "items": [RACE, DOUBLE, CAR], "keys": keys(SELECT, BACK)},  # getAmountText (paintStakeDialog)
    DOUBLED: {"time": 1, "enter": ACT_DOUBLE_STAKE, "enter_check": CHECK_AFFORD_DOUBLE},  # then back to the stake
    CAR_BET: {"time": 1, "enter": ACT_STAKE_CAR, "enter_check": CHECK_TWO_OR_MORE},  # then back to the stake
    RIVAL: {"repaint": 1, "slot": 1, "keys": keys(SELECT, BACK), "enter": ACT_INIT_RIVAL_RACE},  # getRewardText (paintRivalDialog)
    RACE_LOAD: {"repaint": 1, "enter": ACT_SETTLE},     # paintLoading, loadMissionResources, then 49
    RACE_START: {"repaint": 1, "enter": ACT_START_MISSION},  # onStartMission: startLevel, then 49
    COUNTDOWN: {"repaint": 1, "time": 3000},            # paintGameCountdown
    WON: {"repaint": 1, "slot": 1, "keys": keys(SELECT), "enter": ACT_RECORD_TIME,
          "enter_check": CHECK_NEW_BEST_TIME},           # getResultText (paintRaceTimeDialog)
    WON_MONEY: {"repaint": 1, "keys": keys(SELECT), "enter": ACT_UNLOCK_REWARDS},  # paintRaceResults
    LOST_MONEY: {"repaint": 1, "keys": keys(SELECT), "enter": ACT_REFRESH_SLOTS,
                 "enter_check": CHECK_LOST_CAR_BET},  # paintRaceResults
    RACE_END: {"repaint": 1, "time": 1, "enter": ACT_RESET_SCENE},  # paintGame
    PAUSE: {"repaint": 1, "items": [RESUME, RESTART, QUIT], "keys": keys(SELECT, BACK), "enter": ACT_STOP_CLOCK},
    CITY_MENU: {"repaint": 1, "items": [RESUME, QUIT], "keys": keys(SELECT, BACK), "enter": ACT_STOP_CLOCK},
    QUIT_STEP: {"repaint": 1, "enter": ACT_QUIT_TO_MENU},  # paintWait, onQuitToMenu, then 49
    FORFEIT: {"repaint": 1, "time": 1, "enter": ACT_FAILURE},  # paintGame, onFailure: a race left is lost
})
scene_rows[CITY]["keys"][1] = MENU
scene_rows[CITY]["enter"] = ACT_START_CLOCK
events += [
    (CITY, 55, MEET, 0, 0),
    (MEET, SELECT, STAKE, CHECK_NEUTRAL, 0),
    (MEET, BACK, 0, 0, ACT_BACK),
    (STAKE, SELECT, 0, 0, ACT_ITEM),
    (STAKE, RACE, RACE_LOAD, CHECK_HAS_ENOUGH, 0),
    (STAKE, DOUBLE, DOUBLED, CHECK_DOUBLE_AGAIN, 0),
    (STAKE, CAR, CAR_BET, CHECK_RACE_FOR_CAR, 0),
    (STAKE, BACK, 0, 0, ACT_BACK),
    (DOUBLED, 49, 0, 0, ACT_BACK),
    (CAR_BET, 49, 0, 0, ACT_BACK),
    (CITY, 54, RIVAL, 0, 0),
    (RIVAL, SELECT, RACE_LOAD, 0, 0),
    (RIVAL, BACK, 0, 0, ACT_BACK),
    (RACE_LOAD, 49, RACE_START, 0, 0),
    (RACE_START, 49, COUNTDOWN, 0, 0),
    (COUNTDOWN, 49, CITY, 0, 0),
    (RACE_OVER, 56, WON, 0, 0),
    (RACE_OVER, 57, LOST_MONEY, 0, 0),
    (WON, SELECT, WON_MONEY, 0, 0),
    (WON_MONEY, SELECT, RACE_END, 0, 0),
    (LOST_MONEY, SELECT, RACE_END, 0, 0),
    (RACE_END, 49, CITY, 0, 0),
    (CITY, MENU, 0, 0, ACT_OPEN_PAUSE_MENU),  # openPauseMenu: 4 in a race, else 2
    (PAUSE, SELECT, 0, 0, ACT_ITEM),
    (PAUSE, RESUME, 0, 0, ACT_BACK),
    (PAUSE, BACK, 0, 0, ACT_BACK),
    (PAUSE, RESTART, 0, 0, ACT_RESTART_LEVEL),
    (PAUSE, 49, COUNTDOWN, 0, 0),        # the race laid out again
    (PAUSE, QUIT, FORFEIT, 0, 0),
    (FORFEIT, 49, LOST_MONEY, 0, 0),
    (CITY_MENU, SELECT, 0, 0, ACT_ITEM),
    (CITY_MENU, RESUME, 0, 0, ACT_BACK),
    (CITY_MENU, BACK, 0, 0, ACT_BACK),
    (CITY_MENU, QUIT, QUIT_STEP, 0, 0),
    (QUIT_STEP, 49, MAIN_MENU, 0, 0),
]

# garage: car models 0-3, money starts at 10000 (Main.resetProgress) with model 0 owned
car_prices = [
    # price, upgrade %, paint price
    [6000, 100, 500],
    [9000, 150, 750],
    [18000, 250, 1000],
    [35000, 400, 1500],
]
car_handling = [  # cols 3-15 (VehicleAgent.loadStats)
    [33792, 16896, 8, 2304, 4096, 1500, 300, 30000, 2304, 250, 300, 10, 5],
    [36864, 18432, 8, 2304, 4096, 1500, 300, 36864, 2304, 250, 320, 10, 5],
    [39936, 18432, 8, 2304, 4096, 1600, 300, 44000, 2304, 260, 340, 10, 5],
    [43008, 19968, 8, 2304, 4096, 1700, 300, 52000, 2304, 260, 360, 10, 5],
]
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

# Menus and screens (issue 4). Soft keys: name ids 8 Select, 9 Back, 10 Next. Main-menu items:
# name ids 20-27, each also the event the item fires (ACT_ITEM).
NEW_GAME, CONTINUE, OPTIONS, HELP, RECORDS, ABOUT, CREDITS, EXIT = range(20, 28)
OPTIONS_SCENE, ABOUT_SCENE, CREDITS_SCENE, EXIT_SCENE = 60, 61, 62, 63
HELP_PAGE, HELP_TOPICS, RECORDS_SCENE, UNLOCKED_SCENE = 11, 12, 74, 100
scene_rows.update({
    MAIN_MENU: {"repaint": 1, "items": [NEW_GAME, CONTINUE, OPTIONS, HELP, RECORDS, ABOUT, CREDITS, EXIT],
                "keys": keys(SELECT)},                                     # paintMainMenu
    OPTIONS_SCENE: {"repaint": 1, "items": [37, 38], "keys": keys(SELECT, BACK)},  # paintOptionsMenu
    HELP_TOPICS: {"repaint": 1, "options": 1, "keys": keys(SELECT, BACK)},  # topics 118+ (paintUntitledMenu)
    HELP_PAGE: {"repaint": 1, "slot": 0, "keys": keys(back=BACK)},      # text 122+topic (paintHelpPage)
    ABOUT_SCENE: {"repaint": 1, "slot": 0, "label": 1, "keys": keys(back=BACK)},    # name 66 (paintAbout)
    CREDITS_SCENE: {"repaint": 1, "slot": 0, "label": 2, "keys": keys(back=BACK)},  # name 67 (paintCreditsPanel)
    EXIT_SCENE: {"repaint": 1},                                          # onExitStart while exitGame runs
    RECORDS_SCENE: {"repaint": 1, "options": 1, "keys": keys(NEXT, BACK)},  # completed races, best time (paintRecordsList)
    UNLOCKED_SCENE: {"repaint": 1, "options": 1, "keys": keys(back=BACK)},  # unlocked cars 182+ (paintUntitledMenu)
})
scene_rows[MAIN_MENU]["music"] = 1       # the main menu plays track 0
events += [
    (MAIN_MENU, SELECT, 0, 0, ACT_ITEM),
    (MAIN_MENU, NEW_GAME, 0, 0, ACT_START_GAME),
    (MAIN_MENU, CONTINUE, 0, 0, ACT_CONTINUE_GAME),
    (MAIN_MENU, OPTIONS, OPTIONS_SCENE, 0, 0),
    (MAIN_MENU, HELP, HELP_TOPICS, 0, 0),
    (MAIN_MENU, RECORDS, RECORDS_SCENE, 0, 0),
    (MAIN_MENU, ABOUT, ABOUT_SCENE, 0, 0),
    (MAIN_MENU, CREDITS, CREDITS_SCENE, 0, 0),
    (MAIN_MENU, EXIT, 0, 0, ACT_EXIT),
    (OPTIONS_SCENE, SELECT, 0, 0, ACT_ITEM),
    (OPTIONS_SCENE, 37, 0, CHECK_SOUND, ACT_TOGGLE_SOUND),     # select on Volume: music off/on
    (OPTIONS_SCENE, 38, 0, 0, ACT_TOGGLE_OPTION),             # select on the toggle
    (OPTIONS_SCENE, -2, 0, 0, ACT_CHANGE_VOLUME),             # left
    (OPTIONS_SCENE, -5, 0, 0, ACT_CHANGE_VOLUME),             # right
    (OPTIONS_SCENE, BACK, 0, 0, ACT_BACK),
    (HELP_TOPICS, SELECT, HELP_PAGE, 0, 0),
    (HELP_TOPICS, BACK, 0, 0, ACT_BACK),
    (HELP_PAGE, BACK, 0, 0, ACT_BACK),
    (ABOUT_SCENE, BACK, 0, 0, ACT_BACK),
    (CREDITS_SCENE, BACK, 0, 0, ACT_BACK),
    (RECORDS_SCENE, NEXT, UNLOCKED_SCENE, 0, 0),
    (RECORDS_SCENE, BACK, 0, 0, ACT_BACK),
    (UNLOCKED_SCENE, BACK, 0, 0, ACT_BACK),
]


def race_row(r):
    if r < 10:  # challengers, then their replays
        return [r % 12, 1, 0 if r < 5 else 1, r % 12, -1]
    if r < 12:
        return [r, 0, 0, r, -1]
    return [r % 12, 2, [0, 1, 2, 4][(r - 12) % 4], r % 12, -1]  # rivals: their variant's race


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
        row[6] = f.get("enter", 0)
        row[7] = f.get("enter_check", 0)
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
data += table([4] * 16, [p + h for p, h in zip(car_prices, car_handling)])  # table 10, car types 0-3
data += table([2], upgrade_prices)
data += table([2, 2, 1, 1], [  # challengers 0-4 (their cars: the plain preset of a model)
    [40, 500, 0, 0],
    [100, 1000, 0, 0],
    [200, 2000, 3, 2],
    [350, 3000, 6, 3],
    [500, 5000, 9, 1],
])
data += table([1, 1, 1], [  # rivals 5-7
    [1, 0, 1],
    [2, 1, 3],
    [3, 2, 2],
])
data += table([1, 1, 1, 1, 1], [race_row(r) for r in range(24)])  # table 14, the races
data += table([4], badge_colours)
data += table([1] * 8, preset_cars)
assert len(data) <= 37570
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "tables")
open(out, "wb").write(data)
print(out, len(data), "bytes")
