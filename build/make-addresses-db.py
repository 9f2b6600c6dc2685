#!/usr/bin/env python3
"""Builds src/main/res/raw/addresses (the app's local address SQLite database) from
build/addresses.sql. upper_name columns are filled here with Python's str.upper, since SQLite's
upper() leaves Cyrillic letters as they are and the app searches them with upper-cased words.

usage: python3 build/make-addresses-db.py  (from the repository root)
"""
import os
import sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SQL = os.path.join(ROOT, 'build', 'addresses.sql')
OUT = os.path.join(ROOT, 'src', 'main', 'res', 'raw', 'addresses')

tmp = OUT + '.tmp'
if os.path.exists(tmp):
    os.remove(tmp)
db = sqlite3.connect(tmp)
db.create_function('py_upper', 1, lambda s: s.upper() if s is not None else None)
with open(SQL, encoding='utf-8') as f:
    db.executescript(f.read())
db.execute('UPDATE streets SET upper_name = py_upper(name)')
db.execute('UPDATE poi SET upper_name = py_upper(name)')
db.commit()
db.execute('VACUUM')
db.close()
os.replace(tmp, OUT)
print('wrote', os.path.relpath(OUT, ROOT), os.path.getsize(OUT), 'bytes')
