#!/usr/bin/env bash
# Stand-in for the phone's file system parts that the app reads or writes by absolute path: in a
# private mount namespace (root, `unshare -m`), tmpfs folders hold the USB controller's sysfs node
# /sys/devices/platform/msm_hsusb/usb_cable_connect ("0": no cable) /sdcard and /data (the app's
# /data/data/com.htc.android.psclient and /data/local/tmp), and /system the root shell the app runs
# commands through (/system/xbin/su 0 <command>: runs it, root here), /system/bin/rm and
# /system/bin/reboot (no phone to restart: it adds a line to /data/reboot.log and exits 0). Then
# it runs the given command.
set -euo pipefail
if [ -z "${PSC_PHONE_NS:-}" ]; then
	exec unshare -m env PSC_PHONE_NS=1 bash "$0" "$@"
fi
mount --make-rprivate /
mount -t tmpfs none /sys/devices/platform
mkdir -p /sys/devices/platform/msm_hsusb
echo 0 > /sys/devices/platform/msm_hsusb/usb_cable_connect
mkdir -p /data /sdcard
mount -t tmpfs none /sdcard
mount -t tmpfs none /data
mkdir -p /data/data/com.htc.android.psclient /data/local/tmp
mkdir -p /system
mount -t tmpfs none /system
mkdir -p /system/xbin /system/bin
printf '#!/bin/sh\nshift\nexec "$@"\n' > /system/xbin/su
chmod 755 /system/xbin/su
ln -s /bin/rm /system/bin/rm
printf '#!/bin/sh\necho reboot >> /data/reboot.log\n' > /system/bin/reboot
chmod 755 /system/bin/reboot
exec "$@"
