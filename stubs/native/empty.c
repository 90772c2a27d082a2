/*
 * Stand-in for the native libraries that the Java code loads beside its own JNI libraries and never
 * calls itself. The build compiles this file once for each of them, so that System.loadLibrary finds
 * it and the classes that load them (Curl, FFmpegPlayer, SegmenterRunnable, DownloadRunnable,
 * ThumbnailRunnable) start:
 *   libcryptm.so  the bundled crypto library (OpenSSL's libcrypto under its own name); Debian's
 *                 libcurl brings the system's OpenSSL itself.
 *   libssm.so     the bundled TLS library (OpenSSL's libssl under its own name); likewise.
 *   librtmfp.so   the RTMFP protocol (peer-assisted RTMP) that the player opens rtmfp:// sources with.
 *   libxml2.so    the XML parser that FFmpeg reads DASH manifests with.
 *   libffmpeg.so  FFmpeg's demuxers and decoders; the stand-ins in libapplication decode nothing.
 * They hold no code and no JNI methods.
 */
