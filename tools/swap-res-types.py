#!/usr/bin/env python3
"""Swaps package type ids 0x01 and 0x02 (attr <-> array) in an aapt-linked .ap_ (resources.arsc and
every compiled XML) and in generated R.java files. aapt 1 insists that attr is type 0x01, while the
hand-written R.java wants array at 0x7f01 and attr at 0x7f02.
Usage: swap-res-types.py APK [R.java ...]"""
import re, struct, sys, zipfile

A, B = 0x01, 0x02
def swap_id(x):
    if x >> 24 == 0x7f and (x >> 16) & 0xff in (A, B):
        return (x & 0xff00ffff) | ((B if (x >> 16) & 0xff == A else A) << 16)
    return x

REF_TYPES = (0x01, 0x02, 0x07, 0x08)
def fix_value(buf, off):  # Res_value at off: size u16, res0 u8, dataType u8, data u32
    if buf[off + 3] in REF_TYPES:
        struct.pack_into('<I', buf, off + 4, swap_id(struct.unpack_from('<I', buf, off + 4)[0]))

def fix_type_chunk(buf, start):
    hsize, size = struct.unpack_from('<HI', buf, start + 2)
    tid = buf[start + 8]
    buf[start + 8] = {A: B, B: A}.get(tid, tid)
    count, entries_start = struct.unpack_from('<II', buf, start + 12)
    for i in range(count):
        off = struct.unpack_from('<I', buf, start + hsize + 4 * i)[0]
        if off == 0xffffffff: continue
        e = start + entries_start + off
        esize, flags = struct.unpack_from('<HH', buf, e)
        if flags & 1:  # map entry: parent, count, then maps of name + Res_value
            parent, n = struct.unpack_from('<II', buf, e + 8)
            struct.pack_into('<I', buf, e + 8, swap_id(parent))
            m = e + esize
            for _ in range(n):
                struct.pack_into('<I', buf, m, swap_id(struct.unpack_from('<I', buf, m)[0]))
                fix_value(buf, m + 4)
                m += 12
        else:
            fix_value(buf, e + esize)

def fix_arsc(data):
    buf = bytearray(data)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', buf, pos + 268)[0]
            sh = struct.unpack_from('<H', buf, type_strings + 2)[0]
            o0, o1 = struct.unpack_from('<II', buf, type_strings + sh)
            struct.pack_into('<II', buf, type_strings + sh, o1, o0)
            p, chunks, seen_type = pos + hsize, [], False
            while p < pos + size:
                ct, _, cs = struct.unpack_from('<HHI', buf, p)
                if ct == 0x0201:
                    fix_type_chunk(buf, p)
                elif ct == 0x0202:
                    buf[p + 8] = {A: B, B: A}.get(buf[p + 8], buf[p + 8])
                is_type = ct in (0x0201, 0x0202)
                seen_type = seen_type or is_type
                # Pools stay first, then the type chunks by (new) id, then anything else.
                chunks.append((buf[p + 8] if is_type else (1000 if seen_type else -1), bytes(buf[p:p + cs])))
                p += cs
            body = b''.join(c for _, c in sorted(chunks, key=lambda c: c[0]))
            buf[pos + hsize:pos + size] = body
        pos += size
    return bytes(buf)

def fix_xml(data):
    buf = bytearray(data)
    if struct.unpack_from('<H', buf, 0)[0] != 0x0003: return data
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:
            for o in range(pos + hsize, pos + size, 4):
                struct.pack_into('<I', buf, o, swap_id(struct.unpack_from('<I', buf, o)[0]))
        elif ctype == 0x0102:
            ext = pos + hsize
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(acount):
                fix_value(buf, ext + astart + i * asize + 12)
        elif ctype == 0x0104:
            fix_value(buf, pos + hsize + 4)
        pos += size
    return bytes(buf)

def main():
    apk = sys.argv[1]
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in items:
            if info.filename == 'resources.arsc': data = fix_arsc(data)
            elif info.filename.endswith('.xml'): data = fix_xml(data)
            z.writestr(info, data)
    for path in sys.argv[2:]:
        text = open(path).read()
        text = re.sub(r'0x7f0([12])', lambda m: '0x7f0' + ('2' if m.group(1) == '1' else '1'), text)
        open(path, 'w').write(text)

main()
