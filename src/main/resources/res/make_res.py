#!/usr/bin/env python3
# make_res.py: writes every binary resource in this folder (placeholder animations, PNGs, WAVs, data tables).
# Rerun from anywhere with `python3 src/main/resources/res/make_res.py` (stdlib only); it overwrites the files
# beside itself. text.txt (hand-written) and 65546 (the menu flow, GameScreen's) are not written here.
# A resource id N = (pack << 16) | index is the file named N (decimal) in this folder.
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(res_id, data):
    with open(os.path.join(OUT, str(res_id)), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# Animations (FrameSet, read by FrameSet.java and Sprite.java). Each placeholder draws nothing:
# every part is a Sprite with no commands. One row per group of ids:
#   (ids, w, h, ms, frames, regions)
#   w, h     size returned by getWidth/getHeight (and getFrameWidth/Height); anchor x = y = 0
#   ms       duration of each part in ms, 0 = forever (getDuration() is finite only when ms > 0)
#   frames   number of parts (what getFrameCount() returns and startAt(i) may step to)
#   regions  [(id, left, top, width, height)], put on every part (AnimationPlayer.getLayer(id))
#   fill     optional: an RGB colour that fills the whole box (a rectangle command) instead of drawing nothing
# Add rows for new ids here (GameScreen's team icons and menu skins, for example) and rerun.
# ---------------------------------------------------------------------------------------------
GRID_ICONS = [0x10181, 0x10176, 0x1018E, 0x1017D, 0x1017E, 0x10185, 0x10188, 0x10182, 0x10187,
              0x1018A, 0x1017F, 0x101B2, 0x101AF, 0x1018D, 0x10183, 0x1017A, 0x10184, 0x1018C, 0x10179,
              0x10180, 0x101B0, 0x1018B, 0x101B1, 0x1017C, 0x10178, 0x10186, 0x1017B, 0x10189]
GRID_LABELS = [0x101D1, 0x101C0, 0x101C5, 0x101D4, 0x101D3, 0x101BB, 0x101B9, 0x101C1, 0x101C3, 0x101C4,
               0x101D0, 0x101CD, 0x101CB, 0x101BD, 0x101CA, 0x101CC, 0x101BA, 0x101C6, 0x101C7, 0x101C8,
               0x101CF, 0x101BF, 0x101BE, 0x101C9, 0x101D2, 0x101BC, 0x101C2, 0x101CE]
FISH = sorted(set(range(65695, 65735)) | set(range(65741, 65749)) | set(range(65769, 65849))
              | set(range(65856, 65910)) | set(range(65935, 65967)) | {65974})  # Character.setKind, kinds 0-26
PIPS = [(i, 2 + 18 * i, -7, 14, 14) for i in range(6)]  # MenuScreen: cursor drawn at pip region i

ANIMS = [
    # TextScreen pages / TextListScreen frame: drawn centred; region 0 = text box (right = wrap width)
    ([65616, 65617, 65618, 65619], 220, 260, 0, 1, [(0, -100, -120, 200, 240)]),
    ([65620, 65621, 65622], 64, 64, 0, 1, []),            # TextListScreen cup pictures
    ([65623, 65853], 16, 16, 0, 1, []),                   # lock (SettingsMenu, GridMenu empty cell), tick
    ([65673, 65674, 65675, 65676], 8, 8, 0, 1, []),       # cursor corners
    ([65589, 65590], 8, 16, 0, 1, []),                    # cursor arrows left / right
    ([65678, 65679], 16, 8, 0, 1, []),                    # cursor / scroll arrows up / down
    ([65631, 65632, 65633, 65634], 72, 40, 0, 1, []),     # MenuScreen row back and the three stat icons
    ([65635], 108, 16, 0, 1, PIPS),                       # MenuScreen pip bar, regions 0..5
    ([65636], 14, 14, 0, 1, []),                          # MenuScreen pip / cursor
    ([65754, 65755], 16, 16, 0, 1, []),                   # ItemListScreen column icons (wins, weight)
    ([65756, 65757], 48, 48, 0, 1, []),                   # ConfirmScreen trophy / medal
    ([65972, 65973], 48, 48, 0, 1, []),                   # GridMenu cell frame, collected cell frame
    (GRID_ICONS, 40, 40, 0, 1, []),                       # GridMenu fish icons
    (GRID_LABELS, 96, 48, 0, 1, []),                      # GridMenu.cellLabels (fish pictures)
    # match: RaceScreen
    ([65630, 65685, 65628, 65684], 60, 40, 0, 1, []),     # boats (Rope.baseSprite) and bodies
    ([65660, 65652, 65658, 65639, 65668, 65657, 65671, 65664, 65655], 8, 8, 0, 1, []),  # panel 9-slice
    ([65852], 32, 24, 0, 1, []),                          # "vs" mark
    ([65768], 40, 40, 100, 11, []),                       # rating gauge, stepped by frame
    ([66007, 66008, 66009], 40, 40, 550, 1, []),          # countdown digits 1, 2, 3 (played once)
    ([65849], 8, 8, 100, 4, []),                          # ParticleSystem splash drop (ages out)
    # match: Rope
    ([65625, 65686], 60, 10, 0, 1, []),                   # boat shadows
    ([65627, 65629, 65680, 65626, 65690, 65624, 65693, 65691,
      65687, 65683, 65681, 65682, 65689, 65688, 65692, 65694], 60, 60, 80, 8, []),  # rod bodies, 8 bends
    ([65749, 65750, 66005, 65751, 66006, 65752], 32, 32, 250, 2, []),  # bite range per lure level
    ([65976], 60, 40, 0, 1, []),                          # casting overlay
    ([65971, 65975], 8, 8, 0, 1, []),                     # hook tips
    ([65753], 8, 8, 100, 4, []),                          # marker / sparkle
    # match: fish (Character), 8 animations per kind
    (FISH, 40, 20, 150, 4, []),
    # match: GameHud
    ([65579], 100, 20, 250, 2, []),                       # time bar (blinks in the last 15 s)
    ([65580], 20, 20, 0, 1, []),                          # clock icon
    ([65581], 100, 20, 100, 10, []),                      # time gauge, seeked over its duration
    ([65582, 65583], 32, 32, 300, 2, []),                 # tutorial key panels (press / release)
    ([65584, 65585, 65588], 20, 20, 500, 1, []),          # loaded, counter
    ([65593], 40, 8, 100, 10, []),                        # bonus bar, seeked over its duration
    # free-mode bonus scroller: fills over 0..2000 ms, pays out over 2000..3000 ms;
    # region 0 top = height above the soft-key bar, region 1 = where the bonus message starts
    ([65767], 240, 24, 3000, 1, [(0, 0, 24, 240, 24), (1, 200, 20, 30, 16)]),
    # match: HudPanel (scenery)
    ([65735, 65736, 65737, 65738, 65739, 65740, 65575, 65855], 120, 5, 0, 1, []),  # strip 0 height = water line
    ([65577, 65854], 120, 353, 0, 1, []),                 # far strip: 353 puts the sky gradient on the horizon
    ([65572, 65762, 65573, 65574, 65758, 65760, 65761, 65759], 120, 30, 0, 1, []),  # bed pieces
    ([65576], 16, 24, 0, 1, []),                          # flag
    ([65587], 24, 16, 150, 3, []),                        # splash on the surface (plays once)
    # named by GameScreen
    (list(range(66236, 66252)), 32, 32, 0, 1, []),        # team icons (teamIconIds), drawn centred
    (list(range(66256, 66274)), 8, 8, 0, 1, []),          # menu skins: 9-slice tiles of itemFrame/lockedFrame
    (list(range(66274, 66283)), 8, 8, 0, 1, [], 0x2050A0),  # 9-slice tiles of focusFrame: the focused row shows
    ([66283], 240, 320, 0, 1, []),                        # menu backdrop
]


def frameset(w, h, ms, frames, regions, fill=None):
    vals = [w, h] + [v for r in regions for v in r[1:]]
    compact = all(-128 <= v <= 255 for v in vals) and all(
        -128 <= r[1] <= 127 and -128 <= r[2] <= 127 for r in regions)
    flags = (0 if compact else 1) | (0 if ms <= 255 else 2)

    def rect(x, y, rw, rh):
        return struct.pack(">bbBB" if compact else ">hhhh", x, y, rw, rh)

    out = struct.pack(">BBBB", flags, frames, 1, 0) + rect(0, 0, w, h) + b"\0"
    out += b"\xff" * frames  # every part holds its own sprite data
    out += (struct.pack(">B", ms) if ms <= 255 else struct.pack(">H", ms)) * frames
    out += b"\0"  # no anchor rect and curves
    sprite = struct.pack(">BB" if compact else ">hh", w, h) + struct.pack(">B", len(regions))
    for r in regions:
        sprite += struct.pack(">B", r[0]) + rect(*r[1:])
    if fill is None:
        sprite += struct.pack(">h", 0)  # no drawing commands
    else:
        sprite += struct.pack(">hB", 1, 2) + struct.pack(">I", fill)[1:] + rect(0, 0, w, h)
    return out + sprite * frames


def png(w, h, pixel):
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def arrow(x, y):
    # 16x16: up arrow in the top half, down arrow in the bottom half (ScrollMenu clips one half)
    row = y if y < 8 else 15 - y
    inside = abs(2 * x - 15) <= 2 * row + 1 and 1 <= row <= 6
    return (255, 255, 0, 255) if inside else (0, 0, 0, 0)


def wav(seconds=0.5, rate=8000):
    data = b"\x80" * int(seconds * rate)  # 8-bit unsigned PCM silence
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


# Command table 1441817: s8 id, s32 label text id, u8 fromCache, s32 image id (-1 none), s8 type.
# Types: 0 = a positive action (left soft key when the caller passes side 0); 2 = back (right soft key,
# and DCHook steps back in the menu flow); 3 = a negative action that is not "back" (right soft key).
COMMANDS = [(0, 100, 0), (1, 101, 0), (5, 102, 2), (6, 103, 3), (9, 104, 0), (13, 105, 3), (14, 106, 0),
            (15, 107, 0), (23, 161, 0), (24, 276, 0), (32, 162, 0), (40, 163, 0)]


def main():
    seen = {}
    for row in ANIMS:
        for i in row[0]:
            assert i not in seen, "animation id %d listed twice" % i
            seen[i] = True
            write(i, frameset(*row[1:]))
    write(65536, png(120, 60, lambda x, y: (255, 255, 255, 255)))  # splash 1
    write(65537, png(120, 60, lambda x, y: (255, 255, 255, 255)))  # splash 2
    write(65538, png(16, 16, arrow))                                # ScrollMenu scroll arrows
    for i in (65539, 65541, 65542, 65543, 65544):                   # menu music, match music, win, lose
        write(i, wav())
    # 65547: sin, cos, tan; 64 s16 each, 256 units a turn, x1024; SinCosTable mirrors the first quarter
    sin = [round(1024 * math.sin(2 * math.pi * k / 256)) for k in range(64)]
    cos = [round(1024 * math.cos(2 * math.pi * k / 256)) for k in range(64)]
    tan = [min(32767, round(1024 * math.tan(2 * math.pi * k / 256))) for k in range(64)]
    write(65547, struct.pack(">64h", *sin) + struct.pack(">64h", *cos) + struct.pack(">64h", *tan))
    write(1441803, b"")  # palette list: no paletted art
    write(1441817, b"".join(struct.pack(">biBib", c, t, 0, -1, k) for c, t, k in COMMANDS))


if __name__ == "__main__":
    main()
