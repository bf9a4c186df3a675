#!/bin/sh
# Stand-in for the video sites (this machine has no internet): a test host of this machine's own,
# 198.51.100.10 in the network namespace altavo-site, reached over a veth pair from 198.51.100.1.
# It serves, with python3 -m http.server on port 80, media made here by Debian's ffmpeg:
#   clip1.mp4, clip2.mp4  short H.264/AAC clips
#   long.mp4              a longer clip (about 3 MB) that a download can be cancelled in
#   broken.mp4            served as video/mp4 but no video: ffmpeg's probe refuses it
#   poster.jpg            a poster image
#   page.html             <title> and <video src poster>: title, a format and a thumbnail
#   percent.html          the same with a title that holds a percent sign
#   feed.rss              an RSS feed that lists the two clips: a playlist
# The link is held to 6 Mbit/s, as a real connection is, so that long.mp4 takes a few seconds.
# Usage: stubs/site.sh [start|stop]. Start may be run again: it stops the old host first.
# Needs root and Debian's iproute2, ffmpeg and python3.
NS=altavo-site; OUT=altavo-site0; IN=altavo-site1
DIR=${ALTAVO_SITE_DIR:-/tmp/altavo-site}

stop() {
    for p in $(ip netns pids $NS 2>/dev/null); do kill "$p"; done
    ip netns del $NS 2>/dev/null
    ip link del $OUT 2>/dev/null
    return 0
}
[ "${1:-start}" = stop ] && { stop; exit 0; }
stop
set -e
mkdir -p "$DIR"
clip() {  # $1 file, $2 test pattern, $3 tone
    [ -s "$DIR/$1" ] || ffmpeg -loglevel error -y -f lavfi -i "$2=size=320x240:rate=25:duration=2" \
        -f lavfi -i "sine=frequency=$3:duration=2" -c:v libx264 -pix_fmt yuv420p -c:a aac -shortest "$DIR/$1"
}
clip clip1.mp4 testsrc 440
clip clip2.mp4 smptebars 660
[ -s "$DIR/long.mp4" ] || ffmpeg -loglevel error -y -f lavfi -i "testsrc2=size=640x360:rate=25:duration=20" \
    -f lavfi -i "sine=frequency=330:duration=20" -c:v libx264 -preset ultrafast -b:v 1200k -pix_fmt yuv420p -c:a aac -shortest "$DIR/long.mp4"
[ -s "$DIR/broken.mp4" ] || yes "not a video" | head -c 20000 > "$DIR/broken.mp4"
[ -s "$DIR/poster.jpg" ] || ffmpeg -loglevel error -y -f lavfi -i "testsrc=size=320x240" -frames:v 1 "$DIR/poster.jpg"
cat > "$DIR/page.html" <<HTML
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>AltaVo test clip</title></head>
<body><video src="http://198.51.100.10/clip1.mp4" poster="http://198.51.100.10/poster.jpg" controls></video></body></html>
HTML
cat > "$DIR/percent.html" <<HTML
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Sound at 100%</title></head>
<body><video src="http://198.51.100.10/clip2.mp4" controls></video></body></html>
HTML
cat > "$DIR/feed.rss" <<RSS
<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0"><channel><title>AltaVo test feed</title><link>http://198.51.100.10/</link><description>two clips</description>
<item><title>First clip</title><link>http://198.51.100.10/clip1.mp4</link></item>
<item><title>Second clip</title><link>http://198.51.100.10/clip2.mp4</link></item>
</channel></rss>
RSS
ip netns add $NS
ip link add $OUT type veth peer name $IN
ip link set $IN netns $NS
ip addr add 198.51.100.1/24 dev $OUT
ip link set $OUT up
ip netns exec $NS ip addr add 198.51.100.10/24 dev $IN
ip netns exec $NS ip link set $IN up
ip netns exec $NS ip link set lo up
ip netns exec $NS tc qdisc add dev $IN root tbf rate 6mbit burst 32kb latency 400ms
ip netns exec $NS python3 -m http.server 80 --bind 198.51.100.10 -d "$DIR" >/dev/null 2>&1 &
for i in $(seq 50); do
    python3 -c "import urllib.request; urllib.request.urlopen('http://198.51.100.10/page.html', timeout=1)" 2>/dev/null && exit 0
    sleep 0.2
done
echo "site stand-in did not start" >&2; exit 1
