"""A stand-in for the event's lead server, for local runs and tests.

Usage: python3 stubs/leadserver/leadserver.py EVENT_JSON PORT

Loads one event (eventId, eventName, exhibitors, guests, questions, options) from EVENT_JSON and
answers the app's two form POSTs (see shared/PROTOCOL.md) on 127.0.0.1:PORT until killed:
  <prefix>/lead/                   json={"event":..,"data":[lead..]}, token, getdata, device
  <prefix>/lead/updatesurvey.php   json={"event":..,"exhibitor":eid}, token, device
                                   (answered with the event's whole question and option lists)
Accepted leads are kept in memory only and printed, one line each.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

event = {}
leads = {}  # (device, lead id) -> lead, the newest post wins


def read_json(form):
    """The "json" form field as (dict, "") or (None, why)."""
    if "json" not in form:
        return None, "json missing"
    try:
        data = json.loads(form["json"])
    except ValueError:
        return None, "json unreadable"
    return (data, "") if isinstance(data, dict) else (None, "json is not an object")


def sync(form):
    data, why = read_json(form)
    if data is not None and not isinstance(data.get("data"), list):
        why = "json has no data list"
    if why:
        return {"success": False, "message": why}
    eids = {e["eid"] for e in event["exhibitors"]}
    device = form.get("device", "")
    transfered = []
    for lead in data["data"]:
        if isinstance(lead, dict) and lead.get("eid") in eids:
            leads[(device, lead.get("id"))] = lead
            print("lead device=%s %s" % (device, json.dumps(lead, ensure_ascii=False)), flush=True)
            transfered.append(lead.get("id"))
    full = form.get("getdata") == "1"
    reply = {"success": True, "message": "", "eventId": event["eventId"], "eventName": event["eventName"]}
    for key in ("exhibitors", "guests", "questions", "options"):
        reply[key] = event[key] if full else []
    reply["transfered"] = transfered
    return reply


def update_survey(form):
    data, why = read_json(form)
    if why:
        return {"success": False, "message": why}
    # The app replaces all its questions and options with the reply: the event's whole lists.
    return {"success": True, "questions": event["questions"], "options": event["options"]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        path = urlparse(self.path).path
        if path.endswith("/lead/updatesurvey.php"):
            answer = update_survey
        elif path.endswith("/lead/") or path.endswith("/lead"):
            answer = sync
        else:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        reply = json.dumps(answer(form), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, format, *args):
        pass  # stdout carries only the ready line and the leads


def main():
    global event
    with open(sys.argv[1], encoding="utf-8") as f:
        event = json.load(f)
    port = int(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
