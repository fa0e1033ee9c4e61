#!/usr/bin/env python3
"""Stand-in for the app's servers, for runs and tests on this machine (Python 3 standard library).

Answers the URLs the app's code calls, under the code's own host names, over http on 127.0.0.1:80
and https on 127.0.0.1:443, from the data set in data/ (airports, routes with fares, sale terms,
store versions). Subscriptions and happy-hour subscriptions live in memory; each accepted email is
written as one file to --mail-dir. `--retired N` answers 301 for API version N (/bestfares/vN/...).
Start it through env.sh (start_server), which makes the certificate and the hosts file.
"""
import argparse, base64, email.message, email.utils, itertools, json, os, re, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(HERE, '..', '..', 'target', 'stubs')
USERS = {'YOUR_USERNAME': 'YOUR_PASSWORD'}  # the subscription API's account, as the app sends it
API_VERSIONS = {'2'}
CABINS = {'economy', 'premiumeconomy', 'business'}
EMAIL = re.compile(r'^[^@\s]+@[^@\s]+\.[A-Za-z]{2,}$')
DATE = re.compile(r'^\d{4}-\d{2}-\d{2}$')


def load(name):
    with open(os.path.join(HERE, 'data', name), encoding='utf-8') as f:
        return json.load(f)


AIRPORTS = {a['iataCode']: a for a in load('airports.json')}
ROUTES = load('routes.json')
SALES, STORE = load('sales.json'), load('store.json')
ORIGINS = list(dict.fromkeys(r['origin'] for r in ROUTES))

lock = threading.Lock()
links = {}        # registration id -> {link id: link}
happy_hour = {}   # registration id -> happy-hour subscription id
ids = itertools.count(9001)
mails = itertools.count(1)


def destinations(origin):
    return [r['destination'] for r in ROUTES if r['origin'] == origin]


def place(code):
    return {'code': code, 'name': AIRPORTS[code]['airport']}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def handle_one_request(self):
        try:
            super().handle_one_request()
        except (ssl.SSLError, ConnectionError) as e:
            self.log_message('connection dropped: %s', e)
            self.close_connection = True

    def send(self, status, body=None, ctype='application/json; charset=UTF-8', headers=()):
        data = b''
        if body is not None:
            data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode('utf-8')
        self.send_response(status)
        for h in headers:
            self.send_header(*h)
        if status != 204:
            self.send_header('Content-Type', ctype)
            self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if status != 204:
            self.wfile.write(data)

    def authorised(self):
        auth = (self.headers.get('Authorization') or '').strip()
        try:
            user, _, password = base64.b64decode(auth[6:].strip()).decode().partition(':')
        except ValueError:
            return False
        return auth[:6].lower() == 'basic ' and USERS.get(user) == password

    def do_request(self):
        self.body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        m = re.match(r'^/bestfares/v(\d+)/(.*)$', url.path)
        if m and host in ('mobile.telmebex.com', 'mobile.airline.example') and self.server.scheme == 'https':
            if m.group(1) == self.server.retired:
                return self.send(301, {'error': 'API version %s is retired' % m.group(1)})
            if m.group(1) not in API_VERSIONS:
                return self.send(404, {'error': 'unknown API version'})
            if host == 'mobile.telmebex.com':
                return self.fares() if m.group(2) == 'fares' else self.send(404, {'error': 'not found'})
            return self.subscriptions(m.group(2))
        route = (self.server.scheme, host, self.command, url.path)
        handler = {
            ('http', 'www.airline.example', 'GET', '/json/mega/flightorigins.json'): self.origins,
            ('http', 'www.airline.example', 'GET', '/json/mega/flightdestinations.json'): self.destinations,
            ('http', 'happyhour.airline.example', 'GET', '/sales.json'): lambda: self.send(200, SALES),
            ('https', 'mobile.airline.example', 'POST', '/airline/specials/sendemail.json'): self.send_email,
            ('https', 'play.google.com', 'GET', '/store/apps/details'): self.store_page,
        }.get(route)
        return handler() if handler else self.send(404, {'error': 'not found'})

    do_GET = do_POST = do_PUT = do_DELETE = do_request

    def origins(self):
        self.send(200, [AIRPORTS[o] for o in ORIGINS])

    def destinations(self):
        self.send(200, [AIRPORTS[d] for d in destinations(self.query.get('origin'))])

    def fares(self):
        origin, dest = self.query.get('origin'), self.query.get('destination')
        if self.command != 'GET' or not origin:
            return self.send(400, {'error': 'origin required'})
        self.send(200, [{'origin': place(r['origin']), 'destination': place(r['destination']), 'fares': r['fares']}
                        for r in ROUTES if r['origin'] == origin and dest in (None, r['destination'])])

    def subscriptions(self, rest):
        if not self.authorised():
            return self.send(401, {'error': 'unauthorised'}, headers=[('WWW-Authenticate', 'Basic realm="bestfares"')])
        m = re.match(r'^subscriptions/GCM/([^/]+)/([^/]*)$', rest)
        h = re.match(r'^subscriptions/HAPPY_HOUR/GCM/([^/]+)(/[^/]*)?$', rest)
        with lock:
            if m and m.group(2) and self.command == 'DELETE':
                links.get(m.group(1), {}).pop(m.group(2), None)
                if happy_hour.get(m.group(1)) == m.group(2):  # the list shows it, so its id deletes it too
                    del happy_hour[m.group(1)]
                return self.send(204)
            if m and not m.group(2) and self.command == 'GET':
                found = list(links.get(m.group(1), {}).values())
                if m.group(1) in happy_hour:
                    found.append({'id': happy_hour[m.group(1)], 'origin': 'ALL', 'category': 'happyhour'})
                return self.send(200, found)
            if m and not m.group(2) and self.command == 'POST':
                error, link = self.new_link()
                if error:
                    return self.send(400, {'error': error})
                link['id'] = str(next(ids))
                links.setdefault(m.group(1), {})[link['id']] = link
                return self.send(200, link)
            if m and not m.group(2) and self.command == 'PUT':
                form = {k: v[-1] for k, v in parse_qs(self.body.decode('iso-8859-1')).items()}
                new = form.get('newDeliveryAddress')
                if form.get('newDeliveryType') != 'GCM' or not new:
                    return self.send(400, {'error': 'newDeliveryType=GCM and newDeliveryAddress required'})
                if new != m.group(1):
                    links.setdefault(new, {}).update(links.pop(m.group(1), {}))
                    if m.group(1) in happy_hour:
                        happy_hour[new] = happy_hour.pop(m.group(1))
                return self.send(204)
            if h and not h.group(2) and self.command == 'POST':
                happy_hour.setdefault(h.group(1), str(next(ids)))
                return self.send(200, {'id': happy_hour[h.group(1)]})
            if h and h.group(2) and self.command == 'DELETE':
                if happy_hour.get(h.group(1)) == h.group(2)[1:]:
                    del happy_hour[h.group(1)]
                return self.send(204)
        self.send(404, {'error': 'not found'})

    def new_link(self):
        """Checks the Add query (origin, optional destination, cabin, both dates, price); returns (error, link)."""
        q = self.query
        link = {k: q[k] for k in ('origin', 'destination', 'cabinOfService', 'travelStartDate', 'travelEndDate',
                                  'maximumPrice') if k in q}
        if q.get('origin') not in ORIGINS:
            return 'unknown origin', None
        if 'destination' in q and q['destination'] not in destinations(q['origin']):
            return 'unknown destination for this origin', None
        if 'cabinOfService' in q and q['cabinOfService'] not in CABINS:
            return 'unknown cabinOfService', None
        start, end = q.get('travelStartDate'), q.get('travelEndDate')
        if (start is None) != (end is None) or (start and not (DATE.match(start) and DATE.match(end) and start <= end)):
            return 'travelStartDate and travelEndDate go together, yyyy-MM-dd, start not after end', None
        if 'maximumPrice' in q:
            if not q['maximumPrice'].isdigit() or int(q['maximumPrice']) < 1:
                return 'maximumPrice must be a positive whole number', None
            link['maximumPrice'] = int(q['maximumPrice'])
        return None, link

    def send_email(self):
        try:
            req = json.loads(self.body.decode('utf-8'))
            mail, fares = req['email'], req['fares']
            origin, dest = req['origin'], req['destination']
            sender, recipient = mail['from'], mail['to']
            names = origin['name'], dest['name']
        except (ValueError, KeyError, TypeError):
            return self.send(400, {'result': 'Bad request'})
        if not (EMAIL.match(sender) and EMAIL.match(recipient)):
            return self.send(400, {'result': 'Invalid email address'})
        if not isinstance(fares, list) or not fares:
            return self.send(400, {'result': 'No fare to share'})
        msg = email.message.EmailMessage()
        msg['From'] = email.utils.formataddr((mail.get('fromName', ''), sender))
        msg['To'] = email.utils.formataddr((mail.get('toName', ''), recipient))
        msg['Subject'] = '%s shared a flight special: %s to %s' % (mail.get('fromName') or sender, *names)
        lines = ['%s to %s' % names, '']
        for f in fares:
            f = f if isinstance(f, dict) else {}
            lines.append(' '.join(str(f[k]) for k in ('price', 'currency', 'category', 'cabinOfService', 'journeyType',
                                                      'bookingUrl') if f.get(k) is not None))
        msg.set_content('\n'.join(lines) + '\n')
        os.makedirs(self.server.mail_dir, exist_ok=True)
        path = os.path.join(self.server.mail_dir, '%d-%03d.eml' % (time.time() * 1000, next(mails)))
        with open(path, 'wb') as out:
            out.write(bytes(msg))
        self.send(200, {'result': 'Email sent'})

    def store_page(self):
        version = STORE.get(self.query.get('id'))
        if version is None:
            return self.send(404, '<html><body>Not found</body></html>', 'text/html; charset=UTF-8')
        self.send(200, '<html><head><title>%s</title></head><body><div itemprop="softwareVersion">%s</div>'
                  '</body></html>' % (self.query['id'], version), 'text/html; charset=UTF-8')

    def log_message(self, fmt, *args):
        print('%s %s %s' % (self.server.scheme, self.headers.get('Host') if hasattr(self, 'headers') else '-',
                            fmt % args), flush=True)


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('--retired', help='API version answered with 301 (e.g. 2 or v2)')
    p.add_argument('--cert', default=os.path.join(TARGET, 'server.pem'), help='PEM with key and certificate')
    p.add_argument('--mail-dir', default=os.path.join(TARGET, 'mail'), help='folder for accepted emails')
    a = p.parse_args()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert)
    servers = []
    for scheme, port in (('http', 80), ('https', 443)):
        s = ThreadingHTTPServer(('127.0.0.1', port), Handler)
        s.daemon_threads = True
        s.scheme, s.retired, s.mail_dir = scheme, (a.retired or '').lstrip('vV') or None, os.path.abspath(a.mail_dir)
        if scheme == 'https':
            s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(s)
    threading.Thread(target=servers[1].serve_forever, daemon=True).start()
    print('ready: http 127.0.0.1:80, https 127.0.0.1:443%s' % (', retired v' + servers[0].retired
                                                                if servers[0].retired else ''), flush=True)
    servers[0].serve_forever()


if __name__ == '__main__':
    main()
