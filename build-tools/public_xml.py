#!/usr/bin/env python3
"""public_xml.py APP_RES [LIB_RES ...] > public.xml

Pins the numbers of the checked-in R.java files (the app's and androidx.recyclerview's) for every
resource that the given res folders define, so that the compiled resources carry them. Every id is
pinned and declared (aapt checks public names before it reads @+id). Attrs cannot be pinned by aapt1.
"""
import os, re, sys

R_FILES = ['src/main/java/com/ralrorix/petinfohelper/R.java', 'src/main/java/androidx/recyclerview/R.java']
FILE_TYPES = {'drawable', 'layout', 'mipmap', 'xml', 'anim', 'animator', 'menu', 'raw', 'font', 'color'}

def checked_in():
    pins = {}
    for path in R_FILES:
        text = open(path, encoding='utf-8').read()
        for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S):
            if cls in ('attr', 'styleable'):
                continue
            for name, value in re.findall(r'public static (?:final )?int (\w+) = (-?\d+);', body):
                pins[(cls, name)] = int(value)
    return pins

def defined(dirs):
    found = set()
    for d in dirs:
        for sub in os.listdir(d):
            base = sub.split('-')[0]
            folder = os.path.join(d, sub)
            if base in FILE_TYPES:
                for f in os.listdir(folder):
                    found.add((base, f.split('.')[0]))
            if base == 'values':
                for f in os.listdir(folder):
                    text = open(os.path.join(folder, f), encoding='utf-8').read()
                    for t, n in re.findall(r'<(\w+)\s+name="([^"]+)"', text):
                        t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(t, t)
                        found.add((t, n.replace('.', '_')))
                    for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                        found.add((t, n))
                    for n, t in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
                        found.add((t, n))
    return found

def style_names(dirs):
    names = {}
    for d in dirs:
        for sub in os.listdir(d):
            if sub.split('-')[0] != 'values':
                continue
            for f in os.listdir(os.path.join(d, sub)):
                text = open(os.path.join(d, sub, f), encoding='utf-8').read()
                for n in re.findall(r'<style\s+name="([^"]+)"', text):
                    names[n.replace('.', '_')] = n
    return names

def main():
    dirs = sys.argv[1:]
    pins = checked_in()
    have = defined(dirs)
    styles = style_names(dirs)
    app_ids = {n for t, n in defined(dirs[:1]) if t == 'id'}
    out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (t, n), v in sorted(pins.items(), key=lambda kv: kv[1]):
        if t == 'id':
            if n not in app_ids:
                out.append('    <item type="id" name="%s" />' % n)
        elif (t, n) not in have:
            continue
        name = styles.get(n, n) if t == 'style' else n
        out.append('    <public type="%s" name="%s" id="0x%08x" />' % (t, name, v & 0xffffffff))
    out.append('</resources>')
    print('\n'.join(out))

main()
