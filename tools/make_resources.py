#!/usr/bin/env python3
"""Generates every classpath resource the game reads into src/main/resources/.

All art is PLACEHOLDER: flat-colour PNGs (blocks of a few distinguishable colours, no drawings)
sized to match the frame rectangles the code reads. Layouts follow the readers in src/main/java
(SpriteFrames.load, GameEngine.loadModelData / loadEmbeddedImage / loadAnimation, GameEngine
state 0, SceneManager loaders, Actor.load). Stdlib only; run:  python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR = (0, 0, 0, 0)


# ---------------------------------------------------------------- primitive encoders
def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def utf(s):
    """Java readUTF/writeUTF (modified UTF-8 equals UTF-8 for BMP text without NUL)."""
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    b = s.encode('utf-8')
    return be('H', len(b)) + b


def png(w, h, bg, boxes=()):
    """PNG of colour bg with flat-colour boxes (x, y, w, h, colour); RGB unless alpha is used."""
    cols = [bg] + [b[4] for b in boxes]
    alpha = any(len(c) == 4 and c[3] < 255 for c in cols)
    n = 4 if alpha else 3
    px = lambda c: bytes(c[:3]) + (bytes([c[3] if len(c) == 4 else 255]) if alpha else b'')
    rows = [bytearray(px(bg) * w) for _ in range(h)]
    for x, y, bw, bh, c in boxes:
        for r in range(y, y + bh):
            rows[r][x * n:(x + bw) * n] = px(c) * bw
    chunk = lambda t, d: be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6 if alpha else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(r) for r in rows), 9)) + chunk(b'IEND', b''))


def sheet(blocks, bg=CLEAR):
    """Lays (w, h, colour) blocks left to right; returns (png, [(x, y, w, h)])."""
    rects, x = [], 0
    for w, h, _ in blocks:
        rects.append((x, 0, w, h))
        x += w
    return png(x, max(h for _, h, _ in blocks), bg, [r + (c,) for r, (_, _, c) in zip(rects, blocks)]), rects


def pt(entries, index=None):
    """Packed table: 4 ignored | u16 count | count x s32 absolute offset | entries.
    index maps table slots to entries, so several slots may share one entry."""
    index = list(range(len(entries))) if index is None else index
    pos, starts = 6 + 4 * len(index), []
    for e in entries:
        starts.append(pos)
        pos += len(e)
    return b'\0' * 4 + be('H', len(index)) + b''.join(be('i', starts[i]) for i in index) + b''.join(entries)


def img(p):
    """IMG entry: s32 length + PNG bytes."""
    return be('i', len(p)) + p


def fd(rects):
    """FD entry: s16 n + n x {x, y, w, h}."""
    return be('h', len(rects)) + b''.join(be('4h', *r) for r in rects)


def sf(rects, frames, actions, g=0):
    """SpriteFrames record. frames: (parts[(rect, transform, dx, dy)], body, attack) with body /
    attack = 4 signed bytes L,T,R,B or None; actions: (steps[(frame, ticks)], (vx, vy)) in 1/256 px
    per tick (written to both velocity and step slots, move flags 15)."""
    out = [be('HH', g, len(rects))] + [be('4h', *r) for r in rects] + [be('H', len(frames))]
    for parts, body, atk in frames:
        out.append(be('Bh', (0x80 if body else 0) | (0x40 if atk else 0), len(parts)))
        out += [be('4h', *p) for p in parts]
        out += [be('4b', *r) for r in (body, atk) if r]
    out.append(be('H', len(actions)))
    for steps, (vx, vy) in actions:
        out.append(be('B', len(steps)) + b''.join(be('BB', f, t) for f, t in steps))
        out.append(be('B4h', 15 if vx or vy else 0, vx, vy, vx, vy))
    return b''.join(out)


def sf_file(*a, **k):
    """An SF as PT entry 0 (loadAnimation ignores the index and reads entry 0)."""
    return pt([sf(*a, **k)])


def groups(gs):
    """coscript.bin / script<n>.bin: 4 ignored | s16 G | G x 4 ignored | G x {s32 n, n x UTF}."""
    for g in gs:
        for line in g:
            assert len(line) == 1 or (line[1].isdigit() and int(line[1]) == line.count(',') + 1), line
    return (b'\0' * 4 + be('h', len(gs)) + b'\0' * (4 * len(gs))
            + b''.join(be('i', len(g)) + b''.join(utf(s) for s in g) for g in gs))


def table(rows, width):
    """wulin.arm / wulin.ski: s16 count + count x width s16 (no header)."""
    assert all(len(r) == width for r in rows)
    return be('h', len(rows)) + b''.join(be('%dh' % width, *r) for r in rows)


def pairs(items):
    """arm.b / skill.b: UTF-8 'name|desc|' pairs, no BOM, no newlines."""
    assert all('|' not in s and '\n' not in s for p in items for s in p)
    return ''.join('%s|%s|' % p for p in items).encode('utf-8')


def actor(typ, action, flags, pos, ident, script, hit, atk, params=None, label=''):
    """sence.bin actor record (Actor.load)."""
    b = be('bbB', typ, action, flags) + be('HH', *pos) + utf(label) + be('ih', ident, script)
    b += be('4h', *hit) + be('4h', *atk)
    return b + (be('b9h', 9, *params) if params else be('b', 0))


def map_block(layers, w, h):
    """mapdata.bin block: 4 ignored | s8 L | L x {s8 tileset, (u16 W,H | 4 ignored), 2 ignored, cells}."""
    b = b'\0' * 4 + be('b', len(layers))
    for i, (tileset, cells) in enumerate(layers):
        b += be('b', tileset) + (be('HH', w, h) if i == 0 else b'\0' * 4) + b'\0\0'
        b += be('%dh' % (w * h), *cells)
    return b


# ---------------------------------------------------------------- layout helpers
def grid(n, cols, x0, y0, px, py, rect=0, first=0):
    """n parts using one rect, part k at grid cell k (row-major)."""
    return [(rect, 0, x0 + (k + first) % cols * px, y0 + (k + first) // cols * py) for k in range(n)]


def still(frame, ticks=4):
    return ([(frame, ticks)], (0, 0))


def dirvec(d, v):
    return [(0, v), (0, -v), (-v, 0), (v, 0)][d]   # 0 down, 1 up, 2 left, 3 right


# ---------------------------------------------------------------- colours
WHITE, BLACK, GREY, DARK = (255, 255, 255), (0, 0, 0), (128, 128, 128), (40, 40, 40)
STEEL, HURT, GOLD, RED = (200, 210, 230), (255, 90, 90), (240, 200, 60), (200, 40, 40)
PANEL, CELL, SLOT = (48, 56, 96), (100, 124, 184), (70, 90, 140)
OPT_A, OPT_B = (90, 200, 120), (220, 120, 80)


# ---------------------------------------------------------------- start-up and main menu
def startup(res):
    res['sound.bin'] = b'\0' * 4 + be('h', 0)                       # no clips
    res['data.gdi'] = pt([img(png(160, 60, (30, 60, 120))), img(png(200, 80, (120, 40, 40)))])
    res['main.png'] = png(240, 320, (24, 64, 72))
    res['last.png'] = png(240, 320, (50, 30, 60))

    p, r = sheet([(36, 16, OPT_A), (36, 16, OPT_B)])                   # soft keys: 0 left, 1 right
    res['button.png'], res['button.bin'] = p, pt([fd(r)])

    labels = [(230, 80, 80), (80, 200, 90), (80, 130, 230), (220, 200, 70), (180, 90, 210)]
    p, r = sheet([(56, 18, c) for c in labels] + [(64, 24, (90, 70, 40)), (8, 18, WHITE),
                                                   (56, 18, OPT_A), (56, 18, OPT_B)])
    res['menu.png'], res['menu.bin'] = p, pt([fd(r)])                 # 0-4 labels, 5 plate, 6 arrow, 7-8

    elf = [(70, 140, 230), (160, 110, 60), (230, 80, 50), (230, 200, 60)]   # water, earth, fire, gold
    ranks = [(90 + 35 * i, 80 + 30 * i, 40) for i in range(5)]
    p, r = sheet([(16, 16, c) for c in ranks + [GREY] + elf + [GREY] + [tuple(v // 2 for v in c) for c in elf]])
    res['jingling.png'], res['jingling.bin'] = p, pt([fd(r)])         # 0-4 ranks, 6-9 elves, 11-14

    # digits alternate two shades so glyph boundaries stay visible
    shade = lambda c, k: c if k % 2 == 0 else tuple(v * 3 // 4 for v in c)
    p, r = sheet([(8, 10, shade(WHITE, k)) for k in range(10)] + [(4, 10, GOLD), (24, 10, OPT_A), (24, 10, OPT_B)])
    res['record.png'], res['record.bin'] = p, pt([fd(r)])             # 0-9, ':', slot label, time label

    fonts = []
    for i, c in enumerate([WHITE, (255, 80, 80), (90, 230, 90)]):     # normal, loss, gain
        p, r = sheet([(8, 10, shade(c, k)) for k in range(13)])          # 0-9, sign, '%', '/'
        res['number%d.png' % i] = p
        fonts.append(fd(r))
    res['number.bin'] = pt(fonts)

    p, r = sheet([(6, 6, GOLD)] * 4)                                    # corners TL, TR, BL, BR
    res['sel.png'], res['sel.bin'] = p, pt([fd(r)])

    package(res)
    items(res)


def package(res):
    """package.png + package.bin (12 actions, 71 parts) + packagesel.bin (8 actions, 10 parts).
    Panel 174x216 is drawn at (33,52). Part 0 is the panel background; in the shared frame parts
    1-70 are 18x18 cells on a 9-column grid. Action 7 (save-slot screen at (38,62)) has its own
    frame: part 28 = slot 0, part 17 = slot 1. Bag tabs 2, 3, 5, 6 and the quest view 8 have
    their own frames, laid out below for the parts each one reads."""
    p, r = sheet([(174, 216, PANEL), (18, 18, CELL), (151, 70, SLOT), (166, 176, PANEL),
                  (50, 61, (80, 80, 110)), (11, 12, OPT_A), (11, 12, OPT_B)])
    res['package.png'] = p
    panel, cell, slot, slotpanel, popup, opt_a, opt_b = range(7)
    rects = r + [(0, 0, 0, 0)]
    empty = len(rects) - 1
    grid_frame = [(panel, 0, 0, 0)] + grid(70, 9, 3, 4, 19, 26, cell, first=1)
    slots = [(empty, 0, 0, 0)] * 71
    slots[0], slots[28], slots[17] = (slotpanel, 0, 0, 0), (slot, 0, 8, 14), (slot, 0, 8, 98)

    def frame(boxes):
        """A bag tab's frame: the bare panel and {part: (x, y, w, h)} boxes in the slot colour
        (the panel colour when taller than the slot block)."""
        parts = [(panel, 0, 0, 0)] + [(empty, 0, 0, 0)] * 70
        for k, (x, y, w, h) in boxes.items():
            rects.append((r[slot][0] if h <= 70 else 0, 0, w, h))
            parts[k] = (len(rects) - 1, 0, x, y)
        return (parts, None, None)
    # tab 2: equipment 14-18 around the hero (45,57), stat deltas 67-70, bag grid 19-38 (4x5) inside
    # the row highlight's (158,131), hot-key picker origin 39, tip text box 61 to (158,188)
    bag = {14: (6, 8, 18, 18), 15: (6, 32, 18, 18), 16: (62, 8, 18, 18), 17: (62, 32, 18, 18),
           18: (6, 54, 18, 18), 39: (10, 140, 0, 0), 61: (8, 136, 150, 52)}
    bag.update({67 + k: (4, 78 + 14 * k, 80, 12) for k in range(4)})
    bag.update({19 + k: (86 + 18 * (k % 4), 8 + 24 * (k // 4), 17, 20) for k in range(20)})
    # tab 3: quest rows from part a's corner with part b's width and bottom; view 8: text box 18-19
    quests = {p: (12, 16 + 30 * i, 150, 22) for i, ab in enumerate([(19, 20), (22, 23), (24, 25), (26, 31)]) for p in ab}
    # tab 5: row n spans parts 22+8n..29+8n (22/23 the worn elf, 30+8i elf slot i), hint box 20-18
    elves = {20: (8, 150, 158, 56), 18: (8, 150, 158, 56), 23: (62, 8, 20, 20)}
    elves.update({p: (60 if p % 8 == 6 else 146, 8 + 28 * ((p - 22) // 8), 20, 20) for n in range(5) for p in (22 + 8 * n, 29 + 8 * n)})
    system = {22 + k: (47, 30 + 40 * k, 80, 24) for k in range(4)}    # tab 6: return, save, help, menu
    frames = [(grid_frame, None, None), (slots, None, None), frame(bag), frame(quests), frame(elves),
              frame(system), frame({18: (8, 8, 158, 200), 19: (8, 8, 158, 200)})]
    # shops (actions 10, 11): tabs shop 59-57 / bag 58-56, gold 7, 4x5 grids shop 11-30 and bag 31-50, tip text 51-8
    shop = {59: (6, 6, 76, 16), 57: (6, 6, 76, 16), 58: (92, 6, 76, 16), 56: (92, 6, 76, 16), 7: (6, 26, 76, 12),
            51: (6, 150, 150, 60), 8: (6, 150, 150, 60)}
    shop.update({11 + g * 20 + k: (6 + 86 * g + 20 * (k % 4), 44 + 20 * (k // 4), 18, 18) for g in range(2) for k in range(20)})
    frames.append(frame(shop))
    acts = [still({2: 2, 3: 3, 5: 4, 6: 5, 7: 1, 8: 6, 10: 7, 11: 7}.get(a, 0)) for a in range(12)]
    res['package.bin'] = sf_file(rects, frames, acts)

    # packagesel: centred popups; part 0 = background of the popup's size, parts 6/8 and 7/9 =
    # first and second choice (11x12, so the highlight 2w+12 spans the popup width); the
    # consumable popup (action 7) has a third choice, part 10 (hot key, drop, use).
    sizes = [(34, 43), (40, 17), (50, 34), (34, 42), (34, 61)]
    px0 = r[popup][0]
    rects = r + [(px0, 0, w, h) for w, h in sizes] + [(0, 0, 0, 0)]
    empty = len(rects) - 1
    frames = []
    for i, (w, h) in enumerate(sizes):
        parts = [(len(r) + i, 0, 0, 0)] + [(empty, 0, 0, 0)] * 10
        if h >= 40:
            parts[6] = parts[8] = (opt_a, 0, 6, 6)
            parts[7] = parts[9] = (opt_b, 0, 6, 25)
        if h > 60:
            parts[10] = (opt_a, 0, 6, 44)
        frames.append((parts, None, None))
    res['packagesel.bin'] = sf_file(rects, frames, [still(f) for f in (0, 1, 2, 3, 0, 0, 0, 4)])


ARMS = [  # id: name, desc, col1 kind (-1 drop, 0 consumable, >0 slot), col2 level, col3-7 hp/mp/atk/def/spd, col8 price
    ('狼牙', '一颗锋利的狼牙。', -1, 0, 0, 0, 0, 0, 0, 10),
    ('草药', '常见的草药叶子。', -1, 0, 0, 0, 0, 0, 0, 5),
    ('铁矿', '一块粗糙的铁矿石。', -1, 0, 0, 0, 0, 0, 0, 20),
    ('蛛丝', '坚韧的蜘蛛丝。', -1, 0, 0, 0, 0, 0, 0, 15),
    ('碧玉', '一块青色的小玉。', -1, 0, 0, 0, 0, 0, 0, 40),
    ('古钱', '生锈的古老铜钱。', -1, 0, 0, 0, 0, 0, 0, 30),
    ('木剑', '练习用的木剑。', 1, 1, 0, 0, 3, 0, 0, 50),
    ('铁剑', '普通的铁剑。', 1, 3, 0, 0, 6, 0, 0, 150),
    ('青锋剑', '锋利的好剑。', 1, 5, 0, 0, 10, 0, 1, 300),
    ('布帽', '一顶旧布帽。', 2, 1, 0, 0, 0, 1, 0, 40),
    ('铁盔', '结实的铁头盔。', 2, 3, 0, 0, 0, 3, 0, 120),
    ('布衣', '粗布做的衣服。', 3, 1, 2, 0, 0, 2, 0, 60),
    ('锁子甲', '铁环编成的护甲。', 3, 4, 4, 0, 0, 5, -1, 200),
    ('草鞋', '轻便的草鞋。', 4, 1, 0, 0, 0, 0, 1, 30),
    ('皮靴', '耐穿的皮靴。', 4, 3, 0, 0, 0, 1, 2, 100),
    ('蛛眼', '妖蛛的眼睛。', -1, 0, 0, 0, 0, 0, 0, 25),
    ('书信', '村长写的一封信。', -1, 0, 0, 0, 0, 0, 0, 0),
    ('铜钥匙', '一把小铜钥匙。', -1, 0, 0, 0, 0, 0, 0, 0),
    ('玉佩', '能护身的玉佩。', 5, 2, 2, 2, 0, 1, 0, 150),
    ('护身符', '寺庙求来的平安符。', 5, 3, 0, 5, 0, 2, 0, 180),
    ('龙翼', '传说中的龙翼。', 5, 5, 4, 5, 3, 3, 3, 200),
    ('兽皮', '一张野兽的皮。', -1, 0, 0, 0, 0, 0, 0, 12),
    ('骨片', '一片白骨。', -1, 0, 0, 0, 0, 0, 0, 8),
    ('灵石', '会发光的小石头。', -1, 0, 0, 0, 0, 0, 0, 60),
    ('小还丹', '恢复少量生命。', 0, 1, 4, 0, 0, 0, 0, 10),
    ('大还丹', '恢复较多生命。', 0, 1, 10, 0, 0, 0, 0, 40),
    ('九转丹', '恢复大量生命。', 0, 1, 20, 0, 0, 0, 0, 100),
]
SKILLS = [  # name, desc, col1, col2 attack, col3 MP cost, col4 cooldown s, col5 upgrade cost
    ('旋风斩', '挥剑横扫四周。', 1, 8, 20, 3, 50),
    ('破空掌', '掌风击退前方敌人。', 1, 12, 30, 5, 80),
    ('金钟罩', '短时间提高防御。', 2, 0, 25, 10, 80),
    ('疾风步', '短时间提高速度。', 2, 0, 15, 8, 60),
    ('回春术', '恢复少量生命。', 3, 0, 40, 15, 100),
]


def items(res):
    """wulin.arm (stride 9 = armRecordSize) + arm.b; wulin.ski (stride 6 = skillRecordSize) + skill.b."""
    res['wulin.arm'] = table([(i,) + a[2:] for i, a in enumerate(ARMS)], 9)
    res['arm.b'] = pairs([a[:2] for a in ARMS])
    res['wulin.ski'] = table([(i,) + s[2:] for i, s in enumerate(SKILLS)], 6)
    res['skill.b'] = pairs([s[:2] for s in SKILLS])


# ---------------------------------------------------------------- game, HUD, level 7
def char_set(g, colour, alt, w, h, speed, alt_speed, mode):
    """One actor animation set with 128 actions (Player.java / Actor.java action numbering):
    0-3 idle, 4-7 walk, 8-11 / 12-15 second form idle / walk, 16-19 form change (hero) or charge
    (boss), 24-27 hurt, 32-35 eat, 36-39 death, 40-119 attack, 120-123 skill, 124-127 recover.
    Anchor = feet centre; speed / alt_speed = walk speeds in 1/256 px per tick, boss charge 5 px.
    mode: hero (body rect; strike frames add an attack rect), enemy/boss
    (every frame hurts on contact: body = attack rect), npc (no rects, no motion)."""
    p, R = sheet([(w, h, colour), (4, 4, WHITE), (w // 2, 3, DARK), (12, 4, STEEL), (4, 12, STEEL),
                  (w, h, HURT), (w + 6, h, alt), (w, h // 3, GREY)])
    BODY, MARK, FEET, WH, WV, HURTB, ALT, FLAT = range(8)
    bx, by = -(w // 2), -h
    box = (bx + 1, -h + 2, -bx - 1, 0)
    body = None if mode == 'npc' else box
    touch = box if mode in ('enemy', 'boss') else None
    marks = [(-2, -6), (-2, -h + 2), (bx + 1, -h // 2), (-bx - 5, -h // 2)]      # facing marker
    mark = lambda d, dy=0: (MARK, 0, marks[d][0], marks[d][1] + dy)
    weapon = lambda d: [(WV, 0, -2, 0), (WV, 0, -2, -h - 12), (WH, 0, bx - 12, -h // 2 - 2), (WH, 0, -bx, -h // 2 - 2)][d]
    reach = lambda d, e: [(-8 - e, -4, 8 + e, 14 + e), (-8 - e, -h - 14 - e, 8 + e, -h + 4),
                          (bx - 14 - e, -h // 2 - 8 - e, bx + 4, -h // 2 + 6 + e),
                          (-bx - 4, -h // 2 - 8 - e, -bx + 14 + e, -h // 2 + 6 + e)][d]
    F = []

    def add(parts, b=body, a=touch):
        F.append((parts, b, a))
        return len(F) - 1

    fr = []
    for d in range(4):
        fr.append(dict(
            idle=add([(BODY, 0, bx, by), mark(d)]),
            wl=add([(BODY, 0, bx, by), (FEET, 0, bx, -3), mark(d)]),
            wb=add([(BODY, 0, bx, by - 1), mark(d, -1)]),
            wr=add([(BODY, 0, bx, by), (FEET, 0, 0, -3), mark(d)]),
            strike=add([(BODY, 0, bx, by), weapon(d), mark(d)], body, body and reach(d, 0)),
            hurt=add([(HURTB, 0, bx, by), mark(d)]),
            aidle=add([(ALT, 0, bx - 3, by), mark(d)]),
            al=add([(ALT, 0, bx - 3, by), (FEET, 0, bx, -3), mark(d)]),
            ab=add([(ALT, 0, bx - 3, by - 1), mark(d, -1)]),
            ar=add([(ALT, 0, bx - 3, by), (FEET, 0, 0, -3), mark(d)]),
            eat=add([(BODY, 0, bx, by + 1), (MARK, 0, -2, -h // 2)]),
            skill=add([(BODY, 0, bx, by), (WH, 0, bx - 12, -h // 2 - 2), (WH, 0, -bx, -h // 2 - 2),
                       (WV, 0, -2, 0), (WV, 0, -2, -h - 12)], body, body and reach(d, 8))))
    death = [add([(HURTB, 0, bx, by)], None, None), add([(FLAT, 0, bx, -2 * (h // 3))], None, None),
             add([(FLAT, 0, bx, -(h // 3))], None, None)]

    acts = []
    for a in range(128):
        d, f = a & 3, fr[a & 3]
        walk = [(f['wl'], 3), (f['wb'], 3), (f['wr'], 3), (f['wb'], 3)]
        awalk = [(f['al'], 3), (f['ab'], 3), (f['ar'], 3), (f['ab'], 3)]
        if mode == 'npc':
            acts.append(([(f['idle'], 4), (f['wb'], 4)], (0, 0)))
        elif a < 4 or 20 <= a < 24 or 28 <= a < 32:
            acts.append(still(f['idle']))
        elif a < 8:
            acts.append((walk, dirvec(d, speed)))
        elif a < 12:
            acts.append(still(f['aidle']))
        elif a < 16:
            acts.append((awalk, dirvec(d, alt_speed)))
        elif a < 20:
            acts.append((awalk, dirvec(d, 1280)) if mode == 'boss' else
                        ([(f['aidle'], 3), (f['idle'], 3), (f['aidle'], 3)], (0, 0)))
        elif a < 28:
            acts.append(([(f['hurt'], 3), (f['hurt'], 3)], (0, 0)))
        elif a < 36:
            acts.append(([(f['eat'], 3), (f['idle'], 2), (f['eat'], 3)], (0, 0)))
        elif a < 40:
            acts.append(([(death[0], 4), (death[1], 4), (death[2], 4)], (0, 0)))
        elif a < 120:
            acts.append(([(f['idle'], 2), (f['strike'], 3), (f['idle'], 2)], (0, 0)))
        elif a < 124:
            acts.append(([(f['idle'], 2), (f['skill'], 4), (f['skill'], 4)], (0, 0)))
        else:
            acts.append(still(f['idle'], 3))
    return sf(R, F, acts, g), p


def small_set(g, blocks, frames, action_of):
    """Set from a few blocks; frames = [parts...]; action_of(a) -> steps."""
    p, R = sheet(blocks)
    return sf(R, [(parts, None, None) for parts in frames], [(action_of(a), (0, 0)) for a in range(128)], g), p


def anim_sets():
    """anim.bin sets 0..21 (set index = actor type)."""
    sets = {}
    sets[0] = char_set(0, (60, 110, 230), (90, 150, 255), 14, 24, 768, 512, 'hero')
    sets[1] = small_set(1, [(20, 20, (255, 255, 200)), (28, 28, (255, 240, 120))],      # hit-flash overlay
                        [[], [(0, 0, -10, -22)], [(1, 0, -14, -26)]],
                        lambda a: {1: [(1, 2), (0, 1), (1, 2)], 2: [(2, 2), (1, 2), (2, 2)], 3: [(1, 2)]}.get(a, [(0, 2)]))
    sets[2] = small_set(2, [(8, 8, (120, 230, 255))],                                    # hero companion (elf)
                        [[(0, 0, -4, -40)], [(0, 0, -4, -42)]], lambda a: [(0, 4), (1, 4)])
    sets[5] = small_set(5, [(16, 16, (150, 100, 50)), (10, 10, (250, 150, 40))],        # objects
                        [[(0, 0, -8, -16)], [(1, 0, -5, -10)], [(1, 0, -5, -11)]],
                        lambda a: [(1, 4), (2, 4)] if 8 <= a <= 23 else [(0, 4)])
    sets[7] = char_set(7, (60, 170, 90), (60, 170, 90), 14, 24, 0, 0, 'npc')
    sets[8] = small_set(8, [(6, 6, WHITE), (12, 12, WHITE), (8, 8, GOLD)],            # NPC prompt bubble
                        [[], [(0, 0, -3, -6)], [(1, 0, -6, -12)], [(2, 0, -4, -8)]],
                        lambda a: {1: [(2, 4)], 2: [(2, 4)], 3: [(3, 4)], 4: [(1, 2), (2, 2)], 5: [(2, 4)]}.get(a, [(0, 2)]))
    sets[9] = char_set(9, (150, 70, 190), (190, 110, 230), 14, 20, 384, 512, 'enemy')
    sets[10] = char_set(10, (200, 60, 60), (240, 100, 100), 14, 20, 384, 512, 'enemy')
    sets[21] = char_set(21, (120, 20, 30), (220, 40, 160), 22, 30, 384, 512, 'boss')
    for t in range(22):                                                                  # unused types
        if t not in sets:
            p, R = sheet([(16, 16, GREY)])
            sets[t] = sf(R, [([(0, 0, -8, -16)], (-7, -14, 7, 0), (-7, -14, 7, 0))], [still(0)] * 128, t), p
    return [sets[t] for t in range(22)]


def hud(res):
    """HUD set (loadBattleImages), panel set (loadPanelImages), loading marker."""
    p, r = sheet([(16, 16, (200, 200, 220))])
    res['zhizhu.png'], res['load.bin'] = p, sf_file(r, [([(0, 0, 0, 0)], None, None)], [still(0)])

    banners = [(160, 40, (140, 20, 20)), (160, 40, (220, 180, 40))]          # rect 20 death, 25 victory
    p, r = sheet(banners)
    rects = [(0, 0, 16, 16)] * 20 + [r[0]] + [(0, 0, 16, 16)] * 4 + [r[1]]
    res['fightword.png'] = p
    res['fightword.bin'] = sf_file(rects, [([(0, 0, 0, 0)], None, None)], [still(0)])

    res['rolehp.png'] = png(36, 32, (110, 40, 40))        # HUD plate at (0,0)
    res['neili.png'] = png(60, 6, (70, 120, 250))         # MP fill
    res['neilie.png'] = png(60, 6, (30, 30, 60))          # MP back
    res['neiliok.png'] = png(64, 4, (200, 200, 200))      # bar frame (only its height is read)
    p, r = sheet([(10, 10, (230, 40, 60)), (10, 10, (240, 150, 160)), (10, 10, (70, 70, 70))])
    res['xin.png'], res['xin.bin'] = p, pt([fd(r)])       # full, half, empty heart cell

    # label: HUD panel drawn at (0,0); 9 slots along the bottom (2,3 sword/shield, 5-8 hot keys)
    p, r = sheet([(24, 24, (60, 60, 80))])
    res['label.png'] = p
    # action 1: the bag's hot-key picker (drawHotkeyPicker), slots 0-3 in a row from its origin
    res['label.bin'] = sf_file(r, [(grid(9, 9, 3, 294, 26, 26), None, None), (grid(4, 4, 0, 0, 26, 26), None, None)],
                               [still(0), still(1)])

    kinds = {-1: (150, 130, 100), 0: (230, 70, 70), 1: (170, 190, 220)}
    boxes = []
    for i, a in enumerate(ARMS):
        c = kinds.get(a[2], (80, 190, 110))
        boxes.append((i % 10 * 16 + 1, i // 10 * 16 + 1, 14, 14, c))
    res['arm.png'] = png(160, 48, CLEAR, boxes)           # 16x16 cells, 10 per row, cell = item id

    skill_c = [STEEL, (90, 190, 110), (230, 140, 60), (90, 200, 230), (200, 90, 200)]
    res['skill.png'] = png(90, 18, CLEAR, [(k * 18 + 1, 1, 16, 16, c) for k, c in enumerate(skill_c)])
    res['skill.bin'] = pt([fd([(k * 18 + 1, 1, 16, 16) for k in range(5)])])

    # rect (SceneManager's dialog box, action 0) and select (messageBoxSprite) share one sheet:
    # 0 dialog box 240x53, 1 popup 128x42 at (56,50), 2 popup 130x26 at (55,147),
    # 3-7 NPC menu: panel = part 0 .. part 3 corner (120x80), entries 53x16 at parts 22 /
    # 33-34 / 40-42. Every frame has 43 parts; unused parts are empty.
    p, r = sheet([(240, 53, (30, 30, 70)), (128, 42, (60, 50, 30)), (130, 26, (60, 50, 30)),
                  (120, 80, (40, 60, 90)), (53, 16, OPT_A), (53, 16, OPT_B), (53, 16, (120, 160, 230))])
    res['rect.png'] = res['select.png'] = p
    box, pop1, pop2, mpanel, talk, shop, third = range(7)
    rects = r + [(0, 0, 0, 0)]
    empty = len(rects) - 1

    def frame(used):
        parts = [(empty, 0, 0, 0)] * 43
        parts[3] = (empty, 0, 120, 80)
        for k, part in used.items():
            parts[k] = part
        return (parts, None, None)
    entry = lambda rect, y: (rect, 0, 33, y)
    frames = [frame({0: (box, 0, 0, 0)}), frame({0: (pop1, 0, 0, 0)}), frame({0: (pop2, 0, 0, 0)}),
              frame({0: (mpanel, 0, 0, 0), 22: entry(talk, 32)}),
              frame({0: (mpanel, 0, 0, 0), 33: entry(talk, 20), 34: entry(shop, 44)}),
              frame({0: (mpanel, 0, 0, 0), 40: entry(talk, 12), 41: entry(shop, 32), 42: entry(third, 52)})]
    res['rect.bin'] = res['select.bin'] = sf_file(rects, frames, [still(f) for f in (0, 1, 2, 3, 4, 5, 5, 3)])

    p, r = sheet([(32, 32, (160, 140, 120))])
    res['face.png'], res['face.bin'] = p, sf_file(r, [([(0, 0, 0, 0)], None, None)], [still(0)] * 10)

    # portraits used by the scripts: square, side = png height, SF action 0
    for name, c in [('roleface', (60, 110, 230)), ('papaface', (160, 120, 60)), ('shenmiface', (120, 60, 160))]:
        p, r = sheet([(48, 48, c)])
        res[name + '.png'], res[name + '.bin'] = p, sf_file(r, [([(0, 0, 0, 0)], None, None)], [still(0)])


# quest titles and texts as the save code rebuilds them on continue (it stores only the titles)
QUEST_HOME = 'O2回家,@c3任务名称:\n@c4回家\n任务描述：\n村长似乎对这个要拯救大陆的年轻人很有兴趣，似乎有什么话要对他说。\n任务提示：\n与村长对话'
QUEST_BACK = 'O2回到村子,@c3任务名称:\n@c4回到村子\n任务描述：\n把我的故事告诉给父亲，父亲一定会为我骄傲的！\n任务提示：\n找波特达对话'
SIDE_QUEST_1 = ('P41,1,学习技能,@c4任务名称:\n@c4学习技能\n任务描述：\n传说地下城里隐藏着很多宝藏，你能给我带些纪念品回来。'
                '我也许会考虑传授你一个技能哟~\n任务提示：\n去地下城寻找所谓的“纪念品”')

CO_SCRIPTS = [
    ('var.s', ['02pangzi,0', '02gs,0', 'S91,0,20,20,100,100,10,2,100', '31竹林村',
               QUEST_HOME]),
    ('startsay.s', [QUEST_HOME, '31竹林村']),
    ('roledata.s', ['S91,0,20,20,100,100,10,2,100']),
    ('pass.s', ['W112', 'W12', '8']),
    ('level7start.s', ['31竹林村', 'H', '8']),
    ('level8start.s', ['31山林', 'H', '8', 'E']),
]

STORY = ('T2那天夜里，山里的钟响了三声。第二天一早，少侠背上行囊，沿着小路向深山走去。路边的野花开得正好，'
         '溪水哗哗地流着，谁也不知道前面等着他的是什么。走了半日，山路越来越窄，林子也越来越密，连鸟叫声都听不见了。'
         '少侠停下脚步，握紧了手中的剑。,/story.png')

# The level's story: elder (gs 0), flagged monster (gs 1), elder's reward (gs 2: story screen, stage
# result), then the zone leads into level 8. Lists that start during play stop the hero first (=140, I).
LEVEL7_SCRIPTS = [
    # 0: village elder (type 7, id 1) talk
    ['=140',
     '51gs>=2', 'B23,有空常来村里坐坐。', '6',
     '51gs==1', 'B23,多谢少侠除妖！这颗丹药送给你，再传你两招功夫。', 'R42,0,24,1', '13gs,2,=', 'Q31,1,1', SIDE_QUEST_1,
     'Q22,1', 'Q33,1,true', 'Q33,2,true', 'V30,200,40', STORY, '=144', 'Y', '6',
     '51gs==0', 'B23,少侠来得正好。南边林子里有妖怪作乱，已经伤了好几个村民。请你去把它打败，村里上下都会感激你的。', 'B20,交给我吧！',
     'G1少侠接下了村长的委托。', '6',
     '=138', 'Y'],
    # 1: flagged monster (type 9, id 4) defeated: narration, then the camera shows the elder under a skippable caption
    ['=140', 'I', '13gs,1,=', QUEST_BACK, 'Q31,1,0', 'G1妖怪被打败了！回去告诉村长吧。',
     'W11', '<3136,176,u', 'W311,村长还在村里等着你。,20', 'W112', 'W12', 'H', '=138', 'Y'],
    # 2: trigger zone at the north edge: a warning until the elder's reward, then the road into level 8
    ['51gs<2', '=140', 'I', 'B20,前面好像有妖气，还是先去找村长问问。', '=138', 'Y', '6',
     '=140', 'I', 'V11', 'A70,0,4,r,280,0,false', 'D', 'M', 'N18', 'Y'],
    # 3: merchant, armourer and smith (type 7, ids 2-4) talk entry of the talk/shop menu
    ['=140', 'B22,小店货物齐全，要买东西请选第二项。', '=138', 'Y'],
    # 4: boss (type 21) defeated: victory banner, then the main menu
    ['=140', 'I', 'G1妖王被打败了，竹林村终于太平了！', '=148', 'Y'],
]


# level 7 scenes after LEVEL7_SCRIPTS, one per group of opcodes (ScriptTest counts them from the end)
SCENES = [
    # variables, conditions, area name, status popup, end of list
    ['02tv,5', '02tv,9', '13tv,3,+', '13tv,2,*', '13tv,4,-', '13tv,3,/', '13tv,7,=', '02tw,7',
     '51tv==tw', '02ok1,1', '6', '51tv!=7', '02bad1,1', '6', '51tv>=7&&tv<=7', '02ok2,1', '6',
     '51tv>7||tv<7', '02bad2,1', '6', '51tv<8||tv>9', '02ok3,1', '6', '51tv>6&&tv<7', '02bad3,1', '6',
     '21tw', '31林间空地', 'C', 'Y', '02bad4,1'],
    # cutscene: hide, face, place, animate (waits), hide a range, AI mode, walk the hero (waits)
    ['=140', '7310,3,false', '@37,1,l', 'F57,2,216,200,false', '?47,1,1,false', 'K45,false,6,6',
     'X39,4,2', 'A70,0,4,r,248,256,false', '8', 'Y'],
    # camera: jump to the top left, pan (waits) to the bottom right corner, back to the hero, view bounds
    ['=140', ';340,60,u', '<3340,440,d', 'H', '9464,64,320,400', '8', 'Y'],
    # letterbox with a caption, then off
    ['=140', 'W11', 'W311,林中传来一阵笑声。,8', 'W112', 'W12', '8', 'Y'],
    # letterbox with a long caption: the right soft key skips to pass.s
    ['=140', 'W11', 'W311,按右软键跳过。,400', '02bad5,1', '8', 'Y'],
    # dialogs and quests
    ['=140', 'B20,这片林子好安静。', 'G1远处传来钟声。', 'O2进山,去山里看看。', 'P41,5,采药,采三株草药。',
     'P41,6,寻剑,找回丢失的剑。', 'P20,0', '8', 'Y'],
    # hero: partner mode, skill flag, elf, items, skill, marker, back from the second form
    ['Q22,1', 'Q33,2,true', 'Q31,true,1', 'R20,25', 'R20,25', 'R21,25', 'R23,1', 'V30,120,64', 'V11',
     '13pangzi,1,=', 'Q10', 'Y'],
    # shop
    ['U10', 'Y'],
    # fade out and in, then a popup under the letterbox that clear scene drops
    ['D', 'E', 'W11', 'C', 'M', 'Y'],
    # story text over an image, then back to play
    [STORY, '=138', 'Y'],
    # stage result, banner
    ['=144', 'Y'],
    ['=148', 'Y'],
    # level change
    ['N18', 'Y'],
]
# level 8: the hero alone; the zone below the north wall plays the ending
LEVEL8_SCRIPTS = [['Z2少侠的故事到这里就结束了。谢谢游玩！,/ending.png', 'Y']]


def scripts(res):
    res['coscript.t'] = b'\0' * 4 + be('h', len(CO_SCRIPTS)) + b''.join(utf(n) for n, _ in CO_SCRIPTS)
    res['coscript.bin'] = groups([lines for _, lines in CO_SCRIPTS])
    res['script7.bin'] = groups(LEVEL7_SCRIPTS + SCENES)
    res['script8.bin'] = groups(LEVEL8_SCRIPTS)
    res['scriptmap8.bin'] = b'\0' * 4 + be('h', 1) + be('5h', 176, 20, 48, 28, 0)
    res['story.png'] = png(120, 60, (90, 70, 40))
    res['ending.png'] = png(240, 220, (40, 50, 90))
    # one zone (x, y, w, h px, level group): the strip below the north wall, cols 11-13, rows 1-2
    res['scriptmap7.bin'] = b'\0' * 4 + be('h', 1) + be('5h', 176, 20, 48, 28, 2)


MAP_W, MAP_H = 24, 30
BLOCKS = [(4, 5, 3, 2), (14, 9, 6, 1), (17, 19, 2, 2), (3, 23, 2, 2)]   # (col, row, w, h)


def tile_pos(col, row):
    """Feet-anchored pixel position (bottom centre) of an actor standing on tile (col, row)."""
    return col * 16 + 8, row * 16 + 16


def level7(res):
    wall = [[c in (0, MAP_W - 1) or r in (0, MAP_H - 1) or
             any(x <= c < x + w and y <= r < y + h for x, y, w, h in BLOCKS)
             for c in range(MAP_W)] for r in range(MAP_H)]
    cells = [v for row in wall for v in row]
    layers = [(0, [0] * len(cells)),                       # ground: tile 0 everywhere
              (0, [1 if v else -1 for v in cells]),        # overlay (drawn above actors): walls
              (0, [1 if v else -1 for v in cells])]        # collision: >= 0 blocks
    res['mapdata.bin'] = pt([map_block(layers, MAP_W, MAP_H)], index=[0] * 9)    # level 8 shares the map
    ground, line = (70, 140, 60), (60, 122, 52)
    res['tileset.bin'] = pt([img(png(48, 16, ground, [(0, 0, 16, 1, line), (0, 0, 1, 16, line),
                                                      (16, 0, 16, 16, (110, 100, 90)), (32, 0, 16, 16, (30, 70, 30))]))])

    hero_box, solid = (-6, -10, 6, -1), (-8, -16, 8, 0)
    npc_near, npc_solid = (-14, -22, 14, 8), (-7, -12, 7, 0)   # hit box wider than attack box: talk ring
    food_near, food_solid = (-10, -14, 10, 4), (-5, -8, 5, 0)
    block_box = (-8, -16, 7, -1)
    enemy_box, boss_box, boss_solid = (-7, -10, 7, -1), (-10, -12, 10, -1), (-12, -24, 12, 0)
    e1, e2, boss = tile_pos(5, 17), tile_pos(12, 25), tile_pos(19, 25)
    ACTORS = [  # type, action, flags, tile, id, script, hitBox, attackBox, params J,K,L,M,hp,P,Q,S,W
        (0, 0, 0x80, (12, 15), 0, -1, hero_box, solid, None, 'hero'),
        (7, 4, 0x90, (8, 10), 1, 0, npc_near, npc_solid, None, 'elder'),
        (7, 0, 0x90, (16, 12), 2, 3, npc_near, npc_solid, None, 'merchant'),
        (10, 0, 0x80, (5, 17), 3, -1, enemy_box, solid, (e1[0], 0, e1[1], 24, 24, 3, 2, 30, 0), 'wolf'),
        (9, 0, 0x90, (12, 25), 4, 1, enemy_box, solid, (e2[0], 0, e2[1], 30, 30, 3, 2, 0, 0), 'monster'),
        (21, 0, 0x90, (19, 25), 5, 4, boss_box, boss_solid, (boss[0], 0, boss[1], 60, 60, 4, 4, 100, 0), 'boss'),
        (5, 11, 0x80, (14, 17), 6, -1, food_near, food_solid, None, 'food'),
        (5, 0, 0x80, (9, 19), 999, -1, block_box, solid, None, 'block'),
        (7, 1, 0x90, (4, 12), 3, 3, npc_near, npc_solid, None, 'armourer'),
        (7, 2, 0x90, (20, 12), 4, 3, npc_near, npc_solid, None, 'smith'),
    ]
    recs = []
    for typ, act, flags, (c, r), ident, script, hit, atk, params, label in ACTORS:
        assert not wall[r][c], label
        recs.append(actor(typ, act, flags, tile_pos(c, r), ident, script, hit, atk, params, label))
    res['sence.bin'] = pt([be('H', len(recs)) + b''.join(recs), be('H', 1) + recs[0]], index=[0] * 8 + [1])

    sets = anim_sets()
    res['anim.bin'] = pt([s for s, _ in sets])
    blob = pt([img(p) for _, p in sets])[4:]                # s16 count | count x 4 | {s32 len, png}
    res['animimage.bin'] = be('i', len(blob)) + blob


def main():
    res = {}
    startup(res)
    scripts(res)
    hud(res)
    level7(res)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(res.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(res), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
