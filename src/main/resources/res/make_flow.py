# Writes the menu flow resource 65546 (read by TileMapDecoder, driven by GameScreen). Rerun: python3 src/main/resources/res/make_flow.py
# Layout (GAPS.md section 6): u8 M, u8 0, M x s16 remap; u8 G; u8 F, u8 R, u8 E; (F+R+E) x s8 group;
# (F+R+E) x u16 absolute offset; u8 start node; then the records. Node and code numbers match GameScreen's constants.
import os
import struct

# link codes -> node (-1: a pure action). 19, 21 and 23 are hard-wired in ItemListScreen, SettingsMenu, MenuScreen2.
MAIN, STATS, FISH, PAUSE = 0, 1, 2, 3
INTRO, HOW_TO_PLAY, TEAM, CUP, FIXTURES, MATCH, STANDINGS, UPGRADE, RESULT, UNLOCKED, ALBUM = range(4, 15)
IF_INTRO_PLAYED, IF_POINT_TO_SPEND, IF_CUP_OVER, IF_NEW_CUP = range(15, 19)

REMAP = [
    MAIN,             # 0 to the main menu
    IF_INTRO_PLAYED,  # 1 tournament
    MATCH,            # 2 free fishing (action: mode 1)
    ALBUM,            # 3 fish album
    HOW_TO_PLAY,      # 4 how to play
    STATS,            # 5 statistics
    -1,               # 6 exit (action)
    TEAM,             # 7 team select
    CUP,              # 8 cup select
    FIXTURES,         # 9 cup chosen (action: new tournament)
    MATCH,            # 10 play the round's match (action: mode 0)
    PAUSE,            # 11 pause
    MATCH,            # 12 resume
    MAIN,             # 13 quit the match
    STANDINGS,        # 14 match over (action: other pairs, ranking)
    IF_POINT_TO_SPEND,  # 15 after the standings (action: next round or cup end)
    IF_CUP_OVER,      # 16 after the upgrade
    FIXTURES,         # 17 next fixtures
    RESULT,           # 18 cup result
    MAIN,             # 19 quit the tournament (standings, command 13)
    IF_NEW_CUP,       # 20 after the cup result
    TEAM,             # 21 back from the cup select
    UNLOCKED,         # 22 cup unlocked
    MAIN,             # 23 back from the team select
    MATCH,            # 24 play again (free fishing)
    MAIN,             # 25 free fishing over
    FISH,             # 26 a fish of the album
    INTRO,            # 27 intro pages
    UPGRADE,          # 28 rod upgrade
    TEAM,             # 29 intro done (action: intro seen)
]

NONE = -1


def img(ids):
    out = b''
    for i in ids:
        out += struct.pack('>iB', i, 0)
    return out


def menu(layout, flags, style, title, anchor, cmd0, target0, cmd1, target1, items):
    out = struct.pack('>BbbbI', len(items), layout, flags, style, title & 0xFFFFFFFF)
    out += img([-1]) + struct.pack('>b', anchor)
    out += struct.pack('>bBbB', cmd0, target0 & 0xFF, cmd1, target1 & 0xFF)
    for item in items:
        if item[0] == 0:  # action: text, 3 images, target
            out += struct.pack('>BI', 0, item[1]) + img([-1, -1, -1]) + struct.pack('>B', item[2])
        else:  # label: text, 1 image
            out += struct.pack('>BI', 4, item[1]) + img([-1])
    return out


def action(text, code):
    return (0, text, code)


def label(text):
    return (4, text)


MENUS = [
    # main menu: tournament, free fishing, fish album, how to play, statistics, exit
    menu(0, 0, -1, 51, 1, 0, 255, -1, 255,
         [action(52, 1), action(53, 2), action(54, 3), action(55, 4), action(56, 5), action(57, 6)]),
    # statistics: a text page of Counters, values filled in by GameScreen.getText; fire or back returns
    menu(1, 3, 1, 58, 1, 5, 255, -1, 255, [label(59 + i) for i in range(10)]),
    # a fish of the album: name as the title, description as the text (GameScreen.getText)
    menu(1, 3, 1, 72, 1, 5, 255, -1, 255, [label(73)]),
    # pause menu: resume, quit to the menu; back resumes
    menu(0, 0, -1, 69, 1, 0, 255, 5, 12, [action(70, 12), action(71, 13)]),
]

SCREENS = [  # outgoing links, [0] is the default (-2)
    [29],              # INTRO (TextScreen)
    [0],               # HOW_TO_PLAY (TextScreen)
    [8, 23],           # TEAM (MenuScreen2)
    [9, 21],           # CUP (SettingsMenu)
    [10],              # FIXTURES (StatusScreen)
    [14, 11, 24, 25],  # MATCH (RaceScreen: over, pause, again, free over)
    [15, 19],          # STANDINGS (ItemListScreen)
    [16],              # UPGRADE (MenuScreen)
    [20],              # RESULT (ConfirmScreen)
    [0],               # UNLOCKED (TextListScreen)
    [26],              # ALBUM (GridMenu)
]

CONDITIONS = [  # (code when true, code when false)
    (7, 27),   # IF_INTRO_PLAYED: team select, else the intro first
    (28, 16),  # IF_POINT_TO_SPEND: rod upgrade, else on
    (18, 17),  # IF_CUP_OVER: cup result, else the next fixtures
    (22, 0),   # IF_NEW_CUP: cup unlocked, else the menu
]

GROUPS = 1  # group 0: the match and its pause menu
group = [-1] * (len(MENUS) + len(SCREENS) + len(CONDITIONS))
group[MATCH] = 0
group[PAUSE] = 0
START = MAIN

records = MENUS + [struct.pack('>B', len(s)) + bytes(c & 0xFF for c in s) for s in SCREENS] \
    + [struct.pack('>BB', t, f) for t, f in CONDITIONS]
head = struct.pack('>BB', len(REMAP), 0) + b''.join(struct.pack('>h', r) for r in REMAP)
head += struct.pack('>BBBB', GROUPS, len(MENUS), len(SCREENS), len(CONDITIONS))
head += b''.join(struct.pack('>b', g) for g in group)
offset = len(head) + 2 * len(records) + 1
offsets = []
for r in records:
    offsets.append(offset)
    offset += len(r)
data = head + b''.join(struct.pack('>H', o) for o in offsets) + struct.pack('>B', START) + b''.join(records)
assert len(data) < 32768
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), '65546'), 'wb') as f:
    f.write(data)
