#!/usr/bin/env python3
"""Stand-in for the UK Bus Open Data Service (BODS) GTFS-RT vehicle-positions endpoint.

Used by the app's BodsLiveApi for local runs (and the start) on a machine without
network access. It is NOT the real service: it serves a fixed list of vehicles read
once from a CSV file (header: trip_id,lat,lon,timestamp; timestamp = epoch seconds).

Run:
    python3 stubs/bods/bods.py --vehicles stubs/bods/vehicles.csv [--port 8082]

Request:
    GET /api/v1/gtfsrtdatafeed/?boundingBox=<minLat>,<maxLat>,<minLon>,<maxLon>&api_key=<key>
    (trailing slash optional; boundingBox optional -> all vehicles)
    - missing/blank api_key -> 401 text
    - malformed boundingBox -> 400 text
    - unknown path          -> 404 text
    - otherwise 200, Content-Type application/x-protobuf, body = GTFS-realtime
      FeedMessage (gtfs-realtime.proto, proto2) encoded by hand below.
"""
import argparse
import csv
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FEED_PATHS = ("/api/v1/gtfsrtdatafeed", "/api/v1/gtfsrtdatafeed/")


# --- protobuf wire format -------------------------------------------------
def varint(n):
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out.append(b | 0x80)
        else:
            out.append(b)
            return bytes(out)


def key(field, wire_type):
    return varint((field << 3) | wire_type)


def f_varint(field, n):           # wire type 0
    return key(field, 0) + varint(n)


def f_bytes(field, data):         # wire type 2 (strings and sub-messages)
    if isinstance(data, str):
        data = data.encode("utf-8")
    return key(field, 2) + varint(len(data)) + data


def f_float(field, x):            # wire type 5, fixed32 little-endian
    return key(field, 5) + struct.pack("<f", x)


def feed_message(vehicles, now):
    header = f_bytes(1, "2.0") + f_varint(2, 0) + f_varint(3, now)  # FULL_DATASET
    out = f_bytes(1, header)                                         # FeedMessage.header
    for i, v in enumerate(vehicles):
        trip = f_bytes(1, v["trip_id"])                              # TripDescriptor.trip_id
        pos = f_float(1, v["lat"]) + f_float(2, v["lon"])            # Position
        vdesc = f_bytes(1, "veh-%d" % (i + 1))                       # VehicleDescriptor.id
        vp = f_bytes(1, trip) + f_bytes(2, pos) + f_varint(5, v["timestamp"]) + f_bytes(8, vdesc)
        entity = f_bytes(1, "v%d" % (i + 1)) + f_bytes(4, vp)        # FeedEntity id, vehicle
        out += f_bytes(2, entity)                                    # FeedMessage.entity
    return out


# --- HTTP -----------------------------------------------------------------
def load_vehicles(path):
    with open(path, newline="") as f:
        return [{"trip_id": r["trip_id"].strip(), "lat": float(r["lat"]),
                 "lon": float(r["lon"]), "timestamp": int(r["timestamp"])}
                for r in csv.DictReader(f)]


def parse_box(raw):
    """'minLat,maxLat,minLon,maxLon' -> tuple of floats, or None if malformed."""
    parts = raw.split(",")
    if len(parts) != 4:
        return None
    try:
        return tuple(float(p) for p in parts)
    except ValueError:
        return None


class Handler(BaseHTTPRequestHandler):
    vehicles = []

    def send(self, code, body, ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path not in FEED_PATHS:
            return self.send(404, "not found\n")
        q = parse_qs(url.query)
        if not q.get("api_key", [""])[0].strip():
            return self.send(401, "api_key required\n")
        selected = self.vehicles
        if "boundingBox" in q:
            box = parse_box(q["boundingBox"][0])
            if box is None:
                return self.send(400, "boundingBox must be minLat,maxLat,minLon,maxLon\n")
            min_lat, max_lat, min_lon, max_lon = box
            selected = [v for v in self.vehicles
                        if min_lat <= v["lat"] <= max_lat and min_lon <= v["lon"] <= max_lon]
        self.send(200, feed_message(selected, int(time.time())), "application/x-protobuf")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description="BODS GTFS-RT vehicle positions stub")
    ap.add_argument("--vehicles", required=True, help="CSV: trip_id,lat,lon,timestamp")
    ap.add_argument("--port", type=int, default=8082)
    args = ap.parse_args()
    Handler.vehicles = load_vehicles(args.vehicles)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("bods stub listening on http://127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
