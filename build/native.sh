#!/usr/bin/env bash
# Builds the app's JNI libraries (src/main/cpp) for the machine it runs on into <target>/native:
#   libffmpeg-jni.so (dhq.ffmpegwrapper), libOpenCV-jni.so (dhq.OpenCVUtil),
#   libyuvlib-jni.so (dhq.LibYUVUtil),
# against Debian's FFmpeg, OpenCV and libyuv -dev packages. The libraries that CheckLibrary and
# ffmpegwrapper also load by name get links there to the system's copies, where the machine has
# them. A library is rebuilt only when its source or this script is newer.
set -euo pipefail
T=${1:-target}
SELF=$(readlink -f "$0")
ROOT=$(dirname "$(dirname "$SELF")")
SRC=$ROOT/src/main/cpp
OUT=$T/native
CC=${CC:-gcc}
CXX=${CXX:-g++}
mkdir -p "$OUT"

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
JNI="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
FLAGS="-O2 -fPIC -shared -Wall -Wl,--no-undefined"

# build <output> <source> <compiler> <flags and libraries...>
build() {
  local out=$OUT/$1 src=$SRC/$2 cc=$3
  shift 3
  if [ "$out" -nt "$src" ] && [ "$out" -nt "$SELF" ]; then return; fi
  # shellcheck disable=SC2086
  $cc $FLAGS $JNI -o "$out.tmp" "$src" "$@"
  mv -f "$out.tmp" "$out"
}

# shellcheck disable=SC2046
build libffmpeg-jni.so ffmpeg-jni.c "$CC" -std=gnu11 \
  $(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil) -lpthread
# shellcheck disable=SC2046
build libOpenCV-jni.so OpenCV-jni.cpp "$CXX" -std=c++11 \
  $(pkg-config --cflags opencv4) -lopencv_video -lopencv_core
build libyuvlib-jni.so yuvlib-jni.c "$CC" -std=gnu11 -lyuv

# lib<name>.so links for the names System.loadLibrary asks for (c++_shared is the C++ runtime,
# opencv_java4 the OpenCV library that OpenCV-jni links against).
for name in avutil avcodec swresample avformat swscale postproc avfilter yuv c++_shared opencv_java4; do
  file=lib$name.so
  [ "$name" = c++_shared ] && file=libstdc++.so.6
  [ "$name" = opencv_java4 ] && file=libopencv_core.so
  lib=$("$CC" -print-file-name="$file")
  if [ "$lib" != "$file" ] && [ -e "$lib" ]; then
    ln -sfn "$(readlink -f "$lib")" "$OUT/lib$name.so"
  fi
done

# The org.webrtc stand-in's native library (empty: its classes are plain Java).
WEBRTC=$ROOT/stubs/org/webrtc/jingle_peerconnection_so.c
if [ ! "$OUT/libjingle_peerconnection_so.so" -nt "$WEBRTC" ]; then
  "$CC" -shared -fPIC -x c -o "$OUT/libjingle_peerconnection_so.so" "$WEBRTC"
fi
