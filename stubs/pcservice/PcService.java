// Stand-in for the tuning service that runs on the PC and drives its graphics card (a device's
// driver, not rebuilt here). A TCP server on 127.0.0.1 that speaks the app's protocol: on code 0x05
// it sends <GpuInfo> built from the settings file, then <Info> readings every second; it applies
// the commands it receives (98 LedInfo, 99 FanInfo, 100 ClockInfo, 101/105 one-click, 102/103/104
// resets, 112/113 board sync) to its state, so later messages show them, and prints each one.
// Run: java stubs/pcservice/PcService.java [port] [settings file]
package pcservice;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcService {

    private final int port;
    private final Map<String, String> settings = new LinkedHashMap<>();
    /** The card's state: the settings' keys as they are now. */
    public final Map<String, String> state = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every command printed, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, String> leds = new LinkedHashMap<>();
    private boolean oneClick, fanAuto = true;
    private int tick;
    private ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private ScheduledExecutorService timer;

    public PcService(int port, String settingsFile) throws IOException {
        this.port = port;
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        for (String key : properties.stringPropertyNames()) settings.put(key, properties.getProperty(key));
        state.putAll(settings);
    }

    public static void main(String[] args) throws Exception {
        PcService service = new PcService(args.length > 0 ? Integer.parseInt(args[0]) : 34000,
                args.length > 1 ? args[1] : "stubs/pcservice/card.properties");
        service.start();
        System.out.println("PC service stand-in on 127.0.0.1:" + service.port);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        timer = Executors.newScheduledThreadPool(2);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    client.setTcpNoDelay(true);
                    clients.add(client);
                    new Thread(() -> serve(client), "pc-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "pc-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the server and every connection, as a PC that goes away. */
    public void stop() throws IOException {
        timer.shutdownNow();
        server.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    private void print(String line) {
        log.add(line);
        System.out.println("PC service: " + line);
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[11];
            while (true) {
                in.readFully(head);
                int total = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 24;
                int code = head[6] & 0xff;
                String data = null;
                // The 11-byte header ends with the data length; a frame without data has none.
                if (total > 11) {
                    byte[] body = new byte[total - 11];
                    in.readFully(body);
                    data = new String(body, StandardCharsets.UTF_8);
                }
                handle(code, data, out);
            }
        } catch (IOException e) {
            print("client gone");
        }
    }

    private void handle(int code, String data, OutputStream out) throws IOException {
        switch (code) {
            case 0x05:
                print("connect: sending GpuInfo");
                send(out, message("GpuInfo", state));
                timer.scheduleAtFixedRate(() -> {
                    try {
                        send(out, message("Info", readings()));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, 1, 1, TimeUnit.SECONDS);
                break;
            case 0x60:
                print("GpuInfo acknowledged");
                break;
            case 98:
                Map<String, String> led = tags(data);
                String setting = "mode " + led.get("ModeIndex") + " rgb(" + led.get("ColorR") + "," + led.get("ColorG")
                        + "," + led.get("ColorB") + ") link " + led.get("bLink");
                synchronized (leds) {
                    leds.put(led.get("LedIndex"), setting);
                }
                print("LedInfo: zone " + led.get("LedIndex") + " " + setting);
                break;
            case 99:
                Map<String, String> fan = tags(data);
                fanAuto = "1".equals(fan.get("BFanAuto"));
                state.put("TFan1Curr", fan.get("TFan1"));
                state.put("TFan2Curr", fan.get("TFan2"));
                state.put("FanSpeed", fan.get("FanSpeed"));
                print("FanInfo: fan1 " + fan.get("TFan1") + "% fan2 " + fan.get("TFan2") + "% fans " + fan.get("FanSpeed")
                        + "% auto " + fan.get("BFanAuto"));
                break;
            case 100:
                Map<String, String> clock = tags(data);
                for (String name : new String[]{"GClk", "MClk", "PVolt", "MVolt", "PowerTar", "TempTar"}) {
                    state.put(name + "Curr", clock.get(name));
                }
                if ("1".equals(clock.get("bChangeVolt"))) state.put("GVoltCurr", clock.get("GVolt"));
                print("ClockInfo: gpu " + clock.get("GClk") + " MHz, memory " + clock.get("MClk") + " MHz, voltages "
                        + clock.get("GVolt") + "/" + clock.get("PVolt") + "/" + clock.get("MVolt") + " mV (change "
                        + clock.get("bChangeVolt") + "), power " + clock.get("PowerTar") + "%, temperature " + clock.get("TempTar"));
                break;
            case 101:
            case 105:
                oneClick = code == 101;
                print("one-click overclock " + (oneClick ? "on" : "off"));
                break;
            case 102:
                synchronized (leds) {
                    leds.clear();
                }
                print("lighting reset");
                break;
            case 103:
                fanAuto = true;
                print("fans to auto");
                break;
            case 104:
                for (String key : settings.keySet()) {
                    if (key.endsWith("Curr") && !key.startsWith("TFan")) state.put(key, settings.get(key));
                }
                print("clock reset");
                break;
            case 112:
            case 113:
                state.put("MBflag", code == 112 ? "1" : "0");
                print("board sync " + (code == 112 ? "on" : "off"));
                out.write(new byte[]{0x0b, 0, 0, 0, 0x0a, 0, (byte) (code == 112 ? 0x74 : 0x75), 0, 0, 0, 0});
                out.flush();
                break;
            default:
                print("unknown code " + code + (data == null ? "" : ": " + data));
        }
    }

    /** Readings that follow the state, with a small swing from second to second. */
    Map<String, String> readings() {
        int swing = tick++ % 5;
        int clock = num("BaseGpuClock") + num("GClkCurr") + (oneClick ? 75 : 0);
        int temp = Math.min(num("TempTarCurr"), 45 + (clock - num("BaseGpuClock")) / 20 + num("PowerTarCurr") / 10 + swing);
        boolean twoFans = "1".equals(state.get("bTrFans"));
        int fan1 = fanAuto ? Math.max(num("TFan1Min"), temp - 25) : twoFans ? num("TFan1Curr") : num("FanSpeed");
        int fan2 = fanAuto ? Math.max(num("TFan2Min"), temp - 25) : twoFans ? num("TFan2Curr") : num("FanSpeed");
        Map<String, String> info = new LinkedHashMap<>();
        info.put("GpuClock", "" + clock);
        info.put("MemClock", "" + (num("BaseMemClock") + num("MClkCurr")));
        info.put("Temp", "" + temp);
        info.put("Fan1", "" + fan1);
        info.put("GpuLoad", "" + (60 + swing * 2));
        info.put("MemLoad", "" + (35 + swing));
        info.put("Power", "" + 2 * num("PowerTarCurr") * clock / Math.max(1, num("BaseGpuClock")));
        info.put("Voltage", "" + (900 + num("GVoltCurr")));
        info.put("Fan1Rpm", "" + fan1 * 30);
        info.put("Fan2Rpm", "" + fan2 * 30);
        info.put("MemUsed", "" + (2048 + swing * 16));
        return info;
    }

    private int num(String key) {
        try {
            return Integer.parseInt(state.get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String message(String root, Map<String, String> values) {
        StringBuilder sb = new StringBuilder("<" + root + ">");
        synchronized (values) {
            values.forEach((k, v) -> sb.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        }
        return sb.append("</").append(root).append('>').toString();
    }

    private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private static Map<String, String> tags(String xml) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = TAG.matcher(xml == null ? "" : xml);
        while (m.find()) map.put(m.group(1), m.group(2));
        return map;
    }

    private static synchronized void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
