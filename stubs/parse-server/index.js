// The app's local Parse Server, with seed data, for trying and testing the app.
//
// Runs the real parse-server as express middleware on 127.0.0.1:1337 (mounted at /parse) on
// PostgreSQL, keeps files (Singer.image) in /var/lib/musicoriginal-parse-server/files through
// @parse/fs-files-adapter, and serves the songs' audio from /audio/ in the same process. At
// start it generates the placeholder audio files, creates the RequestSong class if missing
// (clients may not create classes), and loads the rows of seed.js that the database lacks
// through the server's own REST API. /parse/health answers 503 until that is done. A beforeFind
// hook on Song lets the New songs search run on PostgreSQL (see ungroupQuotedTitle).
//
// Start: start.sh (PostgreSQL, role and database, npm packages, then this in the background),
// or `node index.js` when the database is already there.

const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

// The generated audio goes to data/audio (git ignores data/). The uploaded files (Singer.image)
// and parse-server's own logs go under STATE_DIR, the working directory, set before parse-server
// is loaded because its logger and the files adapter write relative to it. STATE_DIR is per
// machine, like the PostgreSQL database whose rows point at those files: a fresh clone on a
// machine whose database is already seeded still finds the images.
const AUDIO_DIR = path.join(__dirname, 'data', 'audio');
const STATE_DIR = '/var/lib/musicoriginal-parse-server';
fs.mkdirSync(STATE_DIR, { recursive: true });
process.chdir(STATE_DIR);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const seed = require('./seed');

const HOST = '127.0.0.1';
const PORT = 1337;
const BASE_URL = `http://${HOST}:${PORT}`;
const SERVER_URL = `${BASE_URL}/parse`;
const APP_ID = 'musicoriginal';
const CLIENT_KEY = 'musicoriginal-client';
const MASTER_KEY = 'musicoriginal-master';
const DATABASE_URI = 'postgres://musicoriginal:musicoriginal@127.0.0.1:5432/musicoriginal';

// A 1 s mono 16-bit PCM WAV tone at 8 kHz (about 16 KB).
function wav(frequency) {
  const rate = 8000;
  const samples = rate;
  const buf = Buffer.alloc(44 + samples * 2);
  buf.write('RIFF', 0);
  buf.writeUInt32LE(36 + samples * 2, 4);
  buf.write('WAVE', 8);
  buf.write('fmt ', 12);
  buf.writeUInt32LE(16, 16);
  buf.writeUInt16LE(1, 20); // PCM
  buf.writeUInt16LE(1, 22); // mono
  buf.writeUInt32LE(rate, 24);
  buf.writeUInt32LE(rate * 2, 28);
  buf.writeUInt16LE(2, 32);
  buf.writeUInt16LE(16, 34);
  buf.write('data', 36);
  buf.writeUInt32LE(samples * 2, 40);
  for (let i = 0; i < samples; i++) {
    const v = Math.round(8000 * Math.sin((2 * Math.PI * frequency * i) / rate));
    buf.writeInt16LE(v, 44 + i * 2);
  }
  return buf;
}

// A 32x32 PNG of one colour.
function png([r, g, b]) {
  const size = 32;
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // truecolour RGB
  const row = Buffer.alloc(1 + size * 3); // filter byte 0, then the pixels
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

// The New songs tabs filter titles with `(\Q<text>\E)` and $options "i" (a quoted text inside
// a group). parse-server's PostgreSQL adapter turns \Q...\E into a literal only when \E ends the
// pattern, so the group fails there ("parentheses () not balanced"); MongoDB takes it as it is.
// The group changes nothing for matching, so this beforeFind hook drops it.
function ungroupQuotedTitle(req) {
  const title = req.query._where.title;
  const match =
    title && typeof title.$regex === 'string' && /^\((\\Q(?:(?!\\E)[\s\S])*\\E)\)$/.exec(title.$regex);
  if (match) title.$regex = match[1];
}

function writeAudio() {
  fs.mkdirSync(AUDIO_DIR, { recursive: true });
  seed.songs.forEach((song, i) => {
    const file = path.join(AUDIO_DIR, song.audio);
    if (!song.missing && !fs.existsSync(file)) fs.writeFileSync(file, wav(330 + 40 * i));
  });
}

// One REST call to this server with the master key; throws on an error answer.
async function rest(method, route, body, contentType = 'application/json') {
  const res = await fetch(`${SERVER_URL}/${route}`, {
    method,
    headers: {
      'X-Parse-Application-Id': APP_ID,
      'X-Parse-Master-Key': MASTER_KEY,
      'Content-Type': contentType,
    },
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${route}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

// RequestSong is written by the app with the client key; the class is made here because
// clients may not create classes. The default class-level permissions let anyone create rows.
async function ensureRequestSongClass() {
  const { results } = await rest('GET', 'schemas');
  if (results.some(s => s.className === 'RequestSong')) return;
  await rest('POST', 'schemas/RequestSong', {
    className: 'RequestSong',
    fields: { title: { type: 'String' }, singer: { type: 'String' }, other: { type: 'String' } },
  });
  console.log('created class RequestSong');
}

// Loads the seed rows that the database lacks, by singer name and song title, so a database
// seeded before seed.js grew gets the new rows too.
async function loadSeed() {
  const singerIds = {};
  for (const row of (await rest('GET', 'classes/Singer?limit=1000&keys=name')).results) {
    singerIds[row.name] = row.objectId;
  }
  const titles = new Set(
    (await rest('GET', 'classes/Song?limit=1000&keys=title')).results.map(row => row.title)
  );
  let added = 0;
  for (const s of seed.singers.filter(s => !singerIds[s.name])) {
    const file = await rest('POST', `files/${s.file}`, png(s.color), 'image/png');
    const row = await rest('POST', 'classes/Singer', {
      name: s.name,
      songs: s.songs,
      singertype: s.singertype,
      index: s.index,
      image: { __type: 'File', name: file.name },
    });
    singerIds[s.name] = row.objectId;
    added++;
  }
  for (const s of seed.songs.filter(s => !titles.has(s.title))) {
    await rest('POST', 'classes/Song', {
      title: s.title,
      album: s.album,
      production: s.production,
      url: `${BASE_URL}/audio/${s.audio}`,
      download: s.download,
      views: s.views,
      duration: s.duration,
      size: s.size,
      isNew: s.isNew,
      singer: { __type: 'Pointer', className: 'Singer', objectId: singerIds[seed.singers[s.singer].name] },
    });
    // Keeps createdAt strictly increasing in seed order.
    await new Promise(resolve => setTimeout(resolve, 5));
    added++;
  }
  console.log(`seed: ${added} rows added`);
}

async function main() {
  writeAudio();

  const api = new ParseServer({
    databaseURI: DATABASE_URI,
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    serverURL: SERVER_URL,
    filesAdapter: new FSFilesAdapter(),
    cloud: Parse => Parse.Cloud.beforeFind('Song', ungroupQuotedTitle),
  });
  await api.start();

  let ready = false;
  const app = express();
  app.get('/parse/health', (req, res, next) =>
    ready ? next() : res.status(503).json({ status: 'seeding' })
  );
  app.use('/parse', api.app);
  app.use('/audio', express.static(AUDIO_DIR));

  await new Promise((resolve, reject) => {
    const server = app.listen(PORT, HOST, resolve);
    server.on('error', reject);
  });
  console.log(`parse-server listening on ${SERVER_URL}`);

  await ensureRequestSongClass();
  await loadSeed();
  ready = true;
  console.log('ready');
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
