"""Moves the ids in an apk packed by Debian's aapt to those the given R.java holds.

aapt 1 always puts an empty attr type first (0x7f01), so drawable lands at 0x7f02 and style at
0x7f03, while R.java has drawable at 0x7f01 and style at 0x7f02 (aapt 1 refuses a public.xml that
pins them there). Each type id is lowered by one, attr moves to the end of the type names, and the
manifest's references follow. Usage: pin_ids.py APK
"""
import struct, sys, zipfile

def arsc(data):
    data = bytearray(data)
    offset = struct.unpack_from('<H', data, 2)[0]  # table header size
    while offset < len(data):
        kind, header, size = struct.unpack_from('<HHI', data, offset)
        if kind == 0x0200:  # package
            types = offset + struct.unpack_from('<I', data, offset + 268)[0]
            count = struct.unpack_from('<I', data, types + 8)[0]
            first = types + struct.unpack_from('<H', data, types + 2)[0]
            names = list(struct.unpack_from('<%dI' % count, data, first))
            struct.pack_into('<%dI' % count, data, first, *(names[1:] + names[:1]))
            chunk = offset + header
            while chunk < offset + size:
                inner, _, length = struct.unpack_from('<HHI', data, chunk)
                if inner in (0x0201, 0x0202):  # type and type spec ids
                    data[chunk + 8] = count if data[chunk + 8] == 1 else data[chunk + 8] - 1
                chunk += length
        offset += size
    return bytes(data)

def manifest(data):
    for old, new in ((0x7f020000, 0x7f010000), (0x7f030000, 0x7f020000)):
        for entry in range(0x100):
            data = data.replace(struct.pack('<I', old + entry), struct.pack('<I', new + entry))
    return data

path = sys.argv[1]
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(path, 'w') as target:
    for info, data in entries:
        if info.filename == 'resources.arsc': data = arsc(data)
        if info.filename == 'AndroidManifest.xml': data = manifest(data)
        target.writestr(info, data)
