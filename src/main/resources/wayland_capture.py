# Captures one window through the xdg desktop portal and writes its frames to stdout:
# each frame is width and height (little-endian int32) followed by tightly packed BGRA.
# argv[1] is the restore token of an earlier selection ("" for none). stderr carries
# "WAYLAND_TOKEN:<token>" and one-line errors.
import struct
import sys

import gi

for name, version in (('Gio', '2.0'), ('GLib', '2.0'), ('Gst', '1.0'), ('GstApp', '1.0'), ('GstVideo', '1.0')):
    gi.require_version(name, version)
from gi.repository import Gio, GLib, Gst, GstApp, GstVideo

PORTAL = 'org.freedesktop.portal.Desktop'
DESKTOP = '/org/freedesktop/portal/desktop'
SCREENCAST = 'org.freedesktop.portal.ScreenCast'


def fail(reason):
    sys.stderr.write(reason + '\n')
    sys.stderr.flush()
    sys.exit(1)


def portal_request(bus, method, build):
    """Calls a ScreenCast method and waits for the Response signal of its Request."""
    portal_request.count += 1
    token = 'pantallas%d' % portal_request.count
    sender = bus.get_unique_name()[1:].replace('.', '_')
    path = '%s/request/%s/%s' % (DESKTOP, sender, token)
    loop = GLib.MainLoop()
    answer = []

    def on_response(connection, sender_name, object_path, interface, signal, parameters):
        answer.append(parameters.unpack())
        loop.quit()

    subscription = bus.signal_subscribe(None, 'org.freedesktop.portal.Request', 'Response', path,
                                        None, Gio.DBusSignalFlags.NONE, on_response)
    bus.call_sync(PORTAL, DESKTOP, SCREENCAST, method, build(GLib.Variant('s', token)),
                  GLib.VariantType('(o)'), Gio.DBusCallFlags.NONE, -1, None)
    loop.run()
    bus.signal_unsubscribe(subscription)
    code, results = answer[0]
    if code == 1:
        fail('Selección de ventana cancelada')
    if code != 0:
        fail('El portal rechazó la captura (%s, código %d)' % (method, code))
    return results


portal_request.count = 0


def open_stream(token):
    bus = Gio.bus_get_sync(Gio.BusType.SESSION, None)
    session = portal_request(bus, 'CreateSession', lambda handle: GLib.Variant(
        '(a{sv})', ({'handle_token': handle, 'session_handle_token': GLib.Variant('s', 'pantallas')},)))
    session = session['session_handle']
    options = {'types': GLib.Variant('u', 2), 'persist_mode': GLib.Variant('u', 2)}
    if token:
        options['restore_token'] = GLib.Variant('s', token)
    portal_request(bus, 'SelectSources', lambda handle: GLib.Variant(
        '(oa{sv})', (session, dict(options, handle_token=handle))))
    started = portal_request(bus, 'Start', lambda handle: GLib.Variant(
        '(osa{sv})', (session, '', {'handle_token': handle})))
    if started.get('restore_token'):
        sys.stderr.write('WAYLAND_TOKEN:%s\n' % started['restore_token'])
        sys.stderr.flush()
    streams = started.get('streams') or []
    if not streams:
        fail('El portal no devolvió ninguna ventana')
    reply, fds = bus.call_with_unix_fd_list_sync(
        PORTAL, DESKTOP, SCREENCAST, 'OpenPipeWireRemote', GLib.Variant('(oa{sv})', (session, {})),
        GLib.VariantType('(h)'), Gio.DBusCallFlags.NONE, -1, None, None)
    # The bus is returned too: the portal session lasts as long as the connection.
    return bus, fds.get(reply.unpack()[0]), streams[0][0]


def capture(fd, node):
    Gst.init(None)
    pipeline = Gst.parse_launch(
        'pipewiresrc fd=%d path=%d ! videoconvert ! video/x-raw,format=BGRA '
        '! appsink name=sink sync=false max-buffers=1 drop=true' % (fd, node))
    sink = pipeline.get_by_name('sink')
    messages = pipeline.get_bus()
    pipeline.set_state(Gst.State.PLAYING)
    out = sys.stdout.buffer
    while True:
        sample = sink.try_pull_sample(Gst.SECOND // 2)
        if sample is None:
            error = messages.pop_filtered(Gst.MessageType.ERROR)
            if error is not None:
                fail('Captura Wayland: %s' % error.parse_error()[0].message)
            if sink.is_eos():
                fail('La ventana compartida dejó de emitir')
            continue
        info = GstVideo.VideoInfo.new_from_caps(sample.get_caps())
        buffer = sample.get_buffer()
        meta = GstVideo.buffer_get_video_meta(buffer)
        stride = meta.stride[0] if meta else info.stride[0]
        offset = meta.offset[0] if meta else info.offset[0]
        width, height, row = info.width, info.height, info.width * 4
        data = buffer.extract_dup(0, buffer.get_size())
        if stride == row:
            pixels = data[offset:offset + row * height]
        else:
            pixels = b''.join(data[offset + y * stride:offset + y * stride + row] for y in range(height))
        out.write(struct.pack('<ii', width, height))
        out.write(pixels)
        out.flush()


try:
    connection, descriptor, node_id = open_stream(sys.argv[1] if len(sys.argv) > 1 else '')
    capture(descriptor, node_id)
except GLib.Error as error:
    fail('Captura Wayland: %s' % error.message)
except Exception as error:
    fail('Captura Wayland: %s' % error)
