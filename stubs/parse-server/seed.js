// Seed data for the app's local Parse Server (index.js), for trying and testing the app.
// index.js loads, through the server's own REST API, each singer and song that the database
// lacks (by name and title). Fields follow what the app reads (Singer: name, songs, image, singertype, index;
// Song: title, album, production, url, download, views, duration, size, isNew, singer).
//
// - singers[].color is the colour of the plain PNG made for Singer.image; singers[].songs
//   matches the number of songs below that point at the singer.
// - songs[].audio is the file name under /audio/ that index.js generates and serves; the
//   song's url is http://127.0.0.1:1337/audio/<audio>. "lost tape" points at a file that is
//   never generated, so its url answers 404 (the broken-URL case).
// - duration is minutes.seconds (3.45 is shown as "3:45"); none ends in 0, which would be lost.
// - Songs are created in this order, so the New songs tabs ordered by -createdAt list them
//   last first.
// - Latin titles are lower case: the app's search lower-cases its input and matches titles
//   case-sensitively.

const singers = [
  { name: 'សុខា', songs: 4, singertype: 1, index: 1, file: 'sokha.png', color: [200, 60, 60] },
  { name: 'ចន្ទា', songs: 2, singertype: 1, index: 2, file: 'chanda.png', color: [60, 140, 200] },
  { name: 'dara', songs: 2, singertype: 1, index: 3, file: 'dara.png', color: [70, 170, 90] },
  { name: 'វណ្ណា', songs: 2, singertype: 1, index: 4, file: 'vanna.png', color: [220, 170, 40] },
  // Not in the Singers grid (singertype 2): the singer of the 100 filler songs below.
  { name: 'night radio', songs: 100, singertype: 2, index: 5, file: 'radio.png', color: [120, 90, 160] },
];

// singer: the index of the singer in the list above.
const songs = [
  { title: 'ផ្កាឈូក', singer: 0, album: '1', production: 'Sunrise', audio: 'song01.wav',
    download: 120, views: 1500, duration: 3.45, size: 4, isNew: true },
  { title: 'moonlight river', singer: 0, album: '1', production: 'Sunrise', audio: 'song02.wav',
    download: 75, views: 980, duration: 4.12, size: 3.9, isNew: true },
  { title: 'ស្នេហ៍ដំបូង', singer: 0, album: '2', production: 'Sunrise', audio: 'song03.wav',
    download: 300, views: 2400, duration: 5.03, size: 4, isNew: false },
  { title: 'rainy night', singer: 0, album: '2', production: 'Sunrise', audio: 'song04.wav',
    download: 20, views: 310, duration: 3.27, size: 3.5, isNew: false },
  { title: 'ទន្លេមេគង្គ', singer: 1, album: '5', production: 'Angkor Sound', audio: 'song05.wav',
    download: 140, views: 1750, duration: 4.38, size: 4, isNew: true },
  { title: 'hello phnom penh', singer: 1, album: '5', production: 'Angkor Sound', audio: 'song06.wav',
    download: 44, views: 640, duration: 2.55, size: 2.7, isNew: false },
  { title: 'sweet dream', singer: 2, album: '3', production: 'Blue Lotus', audio: 'song07.wav',
    download: 210, views: 2100, duration: 3.51, size: 4, isNew: true },
  { title: 'អូនស្រីខ្មែរ', singer: 2, album: '3', production: 'Blue Lotus', audio: 'song08.wav',
    download: 33, views: 450, duration: 4.06, size: 4.4, isNew: true },
  { title: 'golden sunset', singer: 3, album: '7', production: 'River Star', audio: 'song09.wav',
    download: 9, views: 120, duration: 3.14, size: 3.1, isNew: false },
  // The only broken url: lost-tape.wav is never generated.
  { title: 'lost tape', singer: 3, album: '7', production: 'River Star', audio: 'lost-tape.wav',
    missing: true, download: 1, views: 15, duration: 2.48, size: 2.5, isNew: false },
];

// 100 filler songs, all viewed less than the songs above, so that the most-viewed tab holds more
// than the app's page of 100 rows and loads its next page at the list's bottom.
for (let i = 1; i <= 100; i++) {
  songs.push({ title: `track ${String(i).padStart(3, '0')}`, singer: 4, album: '9',
    production: 'Night Radio', audio: songs[i % 9].audio, download: 0, views: i % 10,
    duration: 3.25, size: 3, isNew: false });
}

module.exports = { singers, songs };
