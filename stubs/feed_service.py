#!/usr/bin/env python3
"""Stand-in for the feed service that the app calls, which can't be had here: serves the calls of
shared/feed-service.md over HTTPS, keeping read and starred state in this process, starting from
data.json beside this file.

Usage: feed_service.py CERT KEY [PORT]   (listens on 127.0.0.1, port 443 unless given)
"""
import json
import os
import secrets
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE = 6
data = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')))
feeds = data['feeds']
stories = []
for row in data['stories']:
    story = dict(zip(data['story_columns'], row))
    feed = feeds[str(story['story_feed_id'])]
    story['intelligence'] = {'feed': feed['feed'], 'title': story.pop('title'),
                             'author': story.pop('author'), 'tags': story.pop('tags')}
    story['story_permalink'] = feed['link'] + '/' + story['id']
    stories.append(story)
stories.sort(key=lambda s: s['story_date'], reverse=True)
sessions = set()


def score(story):
    intel = story['intelligence']
    parts = (intel['title'], intel['author'], intel['tags'])
    if max(parts) > 0:
        return max(parts)
    return min(parts) or intel['feed']


def counts(feed_id):
    unread = [score(s) for s in stories if s['story_feed_id'] == int(feed_id) and not s['read_status']]
    return {'ps': sum(1 for s in unread if s > 0), 'nt': unread.count(0), 'ng': sum(1 for s in unread if s < 0)}


def page(selected, query):
    number = max(int(query.get('page', ['1'])[0]), 1)
    return {'stories': selected[(number - 1) * PAGE:number * PAGE]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, body, status=200, cookie=None):
        body.setdefault('result', 'ok' if status == 200 else 'fail')
        text = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(text)))
        if cookie:
            self.send_header('Set-Cookie', 'sessionid=' + cookie + '; Path=/')
        self.end_headers()
        self.wfile.write(text)

    def logged_in(self):
        cookies = dict(c.strip().split('=', 1) for c in self.headers.get('Cookie', '').split(';') if '=' in c)
        return cookies.get('sessionid') in sessions

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if not self.logged_in():
            return self.reply({}, 403)
        if url.path == '/reader/feeds':
            self.reply({'feeds': {i: dict(counts(i), id=int(i), feed_title=f['feed_title']) for i, f in feeds.items()},
                        'folders': data['folders'],
                        'starred_count': sum(1 for s in stories if s['starred'])})
        elif url.path == '/reader/refresh_feeds':
            self.reply({'feeds': {i: counts(i) for i in feeds}})
        elif url.path.startswith('/reader/feed/'):
            feed_id = int(url.path.rsplit('/', 1)[1])
            self.reply(page([s for s in stories if s['story_feed_id'] == feed_id], query))
        elif url.path == '/reader/river_stories/':
            ids = [int(i) for i in query.get('feeds', [])]
            self.reply(page([s for s in stories if s['story_feed_id'] in ids and not s['read_status']], query))
        elif url.path == '/reader/starred_stories':
            self.reply(page([s for s in stories if s['starred']], query))
        else:
            self.reply({}, 404)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode())
        if self.path == '/api/login':
            user = data['user']
            if form.get('username') == [user['username']] and form.get('password') == [user['password']]:
                session = secrets.token_hex(16)
                sessions.add(session)
                return self.reply({'authenticated': True}, cookie=session)
            return self.reply({'authenticated': False, 'errors': ["Whoops! That username and password don't match."]})
        if not self.logged_in():
            return self.reply({}, 403)
        story_ids = form.get('story_id', [])
        feed_ids = [int(i) for i in form.get('feed_id', [])]
        if self.path == '/reader/mark_story_as_read':
            changed = {'read_status': 1}
        elif self.path == '/reader/mark_feed_as_read':
            changed = {'read_status': 1}
            story_ids = [s['id'] for s in stories if s['story_feed_id'] in feed_ids]
        elif self.path == '/reader/mark_story_as_starred':
            changed = {'starred': 1}
        elif self.path == '/reader/mark_story_as_unstarred':
            changed = {'starred': 0}
        else:
            return self.reply({}, 404)
        for story in stories:
            if story['id'] in story_ids:
                story.update(changed)
        self.reply({})

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[3]) if len(sys.argv) > 3 else 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
