#!/usr/bin/env python3
"""Geocoder stub: a stand-in for the Nominatim /search endpoint used by the app's NominatimClient.

It is for local runs and for starting the app on a machine without network access; it is NOT
the real Nominatim service. It searches the small list of Oxford places in places.csv (next to
this file) and answers in the shape of Nominatim's format=jsonv2 search results, with lat and lon
as strings as Nominatim sends them.

Run:   python3 stubs/geocoder/geocoder.py [--port 8081] [--places FILE]
Query: GET /search?q=summertown&format=jsonv2&limit=5
           &viewbox=-1.40,51.86,-1.10,51.68&bounded=1&countrycodes=gb&addressdetails=0

Matching: case-insensitive; every word of q must be the start of some word of the place's
display_name ("summ" finds Summertown). Results are ranked by how early and how exactly the
words match, then by name. limit defaults to 10 and is capped at 40. With bounded=1 and a
viewbox (any two opposite corners, x1,y1,x2,y2), only places inside the box are returned.
Missing or blank q gives []. Other paths give 404.
Python 3 standard library only.
"""

import argparse
import csv
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DEFAULT_LIMIT = 10
MAX_LIMIT = 40
# Every place in places.csv is in Great Britain; countrycodes without "gb" therefore matches none.
COUNTRY_CODE = "gb"


def words(text):
    """Lower-case words of text; apostrophes are dropped so "St Giles'" and "giles" match."""
    text = text.lower().replace("'", "").replace("\u2019", "")
    return re.findall(r"\w+", text)


def load_places(path):
    places = []
    with open(path, encoding="utf-8", newline="") as f:
        for n, row in enumerate(csv.DictReader(f), start=1):
            name = (row.get("display_name") or "").strip()
            try:
                lat, lon = float(row["lat"]), float(row["lon"])
            except (KeyError, TypeError, ValueError):
                print("places.csv row %d skipped: bad lat/lon" % n, file=sys.stderr)
                continue
            if not name:
                continue
            places.append({
                # Stable ids: the row number, so the same place keeps its id between runs.
                "place_id": 100000 + n,
                "display_name": name,
                "lat": lat,
                "lon": lon,
                # Sent back as written in the file (Nominatim sends strings too).
                "lat_text": row["lat"].strip(),
                "lon_text": row["lon"].strip(),
                "words": words(name),
            })
    return places


def rank(query_words, place):
    """A sort key for place, or None when some query word starts no word of its name."""
    total_pos = 0
    inexact = 0
    for q in query_words:
        pos = next((i for i, w in enumerate(place["words"]) if w.startswith(q)), None)
        if pos is None:
            return None
        total_pos += pos
        if place["words"][pos] != q:
            inexact += 1
    # Earlier matches first (the place itself before addresses that merely lie in it), then
    # whole-word matches before prefixes, then shorter names, then alphabetical.
    return (total_pos, inexact, len(place["words"]), place["display_name"].lower())


def parse_viewbox(value):
    """(min_lon, min_lat, max_lon, max_lat) from "x1,y1,x2,y2", or None if it does not parse."""
    try:
        x1, y1, x2, y2 = (float(v) for v in value.split(","))
    except ValueError:
        return None
    return min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2)


def search(places, params):
    q = params.get("q", "").strip()
    if not q:
        return []
    try:
        limit = int(params.get("limit", DEFAULT_LIMIT))
    except ValueError:
        limit = DEFAULT_LIMIT
    limit = max(1, min(limit, MAX_LIMIT))

    codes = params.get("countrycodes", "").strip()
    if codes and COUNTRY_CODE not in [c.strip().lower() for c in codes.split(",")]:
        return []

    box = None
    if params.get("bounded", "0").strip() == "1" and params.get("viewbox", "").strip():
        box = parse_viewbox(params["viewbox"])
        if box is None:
            raise ValueError("viewbox must be four numbers: x1,y1,x2,y2")

    query_words = words(q)
    if not query_words:
        return []
    hits = []
    for p in places:
        if box is not None:
            min_lon, min_lat, max_lon, max_lat = box
            if not (min_lon <= p["lon"] <= max_lon and min_lat <= p["lat"] <= max_lat):
                continue
        key = rank(query_words, p)
        if key is not None:
            hits.append((key, p))
    hits.sort(key=lambda h: h[0])
    return [
        {
            "place_id": p["place_id"],
            "lat": p["lat_text"],
            "lon": p["lon_text"],
            "display_name": p["display_name"],
            "type": "stub",
        }
        for _, p in hits[:limit]
    ]


class Handler(BaseHTTPRequestHandler):
    server_version = "geocoder-stub/1"
    places = []

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path in ("/search", "/search/"):
            # Last value wins for repeated parameters; blank values are kept so q= reads as "".
            params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            try:
                self.send_json(200, search(self.places, params))
            except ValueError as e:
                self.send_json(400, {"error": {"code": 400, "message": str(e)}})
        else:
            self.send_json(404, {"error": {"code": 404, "message": "Not found"}})

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_body(status, body, "application/json; charset=utf-8")

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        # Quiet: no line per request.
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for Nominatim /search (not the real service).")
    ap.add_argument("--port", type=int, default=8081)
    ap.add_argument("--places", default=os.path.join(here, "places.csv"))
    args = ap.parse_args()
    Handler.places = load_places(args.places)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("geocoder stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
