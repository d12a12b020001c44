/*
 * STAND-IN for the recharge server that the app talks to. The real one is a recharge and billing
 * service that commands the operators' systems; it can't be had here, so this small server takes
 * its place on this machine. It keeps its accounts, balances and requests in memory and computes
 * every reply from the request and that state, in the forms the app parses.
 *
 * Start: java stubs/RechargeServer.java <port> <pendingMillis> <userid:password:authno:pin:balance>...
 * A recharge stays PENDING for pendingMillis after it is accepted, then reports SUCCESS.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RechargeServer {

    private static final Pattern RECHARGE = Pattern.compile("([A-Z]{2})(\\d*)A(\\d*)");
    private static final Pattern TRANSFER = Pattern.compile("ST(\\d*)A(\\d*)P(\\d*)");
    private static final Pattern CREATE = Pattern.compile("SC (.*),(\\d*)");

    private static class Account {
        String userid, password, authno, pin, name, parent;
        long balance;
        final List<Request> history = new ArrayList<>();
        final List<String> purchases = new ArrayList<>();
    }

    private static class Request {
        String ref, kind, number, transid, date;
        long amount, acceptedAt;
        Account owner;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Request> requests = new HashMap<>();
    private final long pendingMillis;
    private final Random random = new Random();
    private final HttpServer server;
    private int nextTransid = 1001;

    public RechargeServer(int port, long pendingMillis, String... accountSpecs) throws IOException {
        this.pendingMillis = pendingMillis;
        for (String spec : accountSpecs) {
            String[] f = spec.split(":");
            Account a = new Account();
            a.userid = f[0];
            a.password = f[1];
            a.authno = f[2];
            a.pin = f[3];
            a.balance = Long.parseLong(f[4]);
            accounts.put(a.userid, a);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/MarsExinConnectionStatus", ex -> reply(ex, "MARSExin OK"));
        server.createContext("/MarsExinRequest", ex -> reply(ex, request(query(ex))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String request(Map<String, String> q) {
        Account me = accounts.get(q.getOrDefault("userid", ""));
        if (me == null || !me.password.equals(q.get("password")) || !me.authno.equals(q.get("authno"))) {
            return "Invalid login details.";
        }
        String cmd = q.getOrDefault("reqcommand", "").trim();
        String ref = q.getOrDefault("sourceref", "");
        Matcher m;
        if (cmd.equals("GIVESTATUS")) {
            Request r = requests.get(ref);
            if (r == null || r.owner != me) {
                return "No request found with reference " + ref;
            }
            return "status=" + status(r) + " transid=" + (isPending(r) ? "NIL" : r.transid) + " yourref=" + ref
                    + " number=" + r.number + " amount=" + r.amount;
        } else if (cmd.equals("SENDPENDING")) {
            List<String> lines = new ArrayList<>();
            for (Request r : me.history) {
                if (isPending(r)) {
                    lines.add(describe(r));
                }
            }
            return lines.isEmpty() ? "No pending requests." : String.join(";", lines);
        } else if (cmd.equals("CB")) {
            return "Your balance is " + me.balance;
        } else if (cmd.equals("CM")) {
            return me.purchases.isEmpty() ? "No purchases." : String.join(" ", me.purchases);
        } else if (cmd.equals("CR")) {
            List<String> lines = new ArrayList<>();
            for (int i = me.history.size() - 1; i >= 0 && lines.size() < 3; i--) {
                lines.add(describe(me.history.get(i)));
            }
            return lines.isEmpty() ? "No transactions." : String.join(";", lines);
        } else if (cmd.matches("CR\\d+")) {
            String number = cmd.substring(2);
            for (int i = me.history.size() - 1; i >= 0; i--) {
                Request r = me.history.get(i);
                if (r.number.equals(number) && !r.kind.equals("Transfer")) {
                    return describe(r);
                }
            }
            return "No recharge found for " + number;
        } else if ((m = CREATE.matcher(cmd)).matches()) {
            return createChild(me, URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).trim(), m.group(2));
        } else if (cmd.matches("SB\\d*")) {
            Account child = childOf(me, cmd.substring(2));
            return child == null ? "No child account " + cmd.substring(2)
                    : "Balance of " + child.userid + " (" + child.name + ") is " + child.balance;
        } else if ((m = TRANSFER.matcher(cmd)).matches()) {
            return transfer(me, m.group(1), m.group(2), m.group(3), ref);
        } else if ((m = RECHARGE.matcher(cmd)).matches()) {
            return recharge(me, m.group(1), m.group(2), m.group(3), ref);
        }
        return "Invalid command " + cmd;
    }

    private String recharge(Account me, String code, String number, String amountText, String ref) {
        long amount = amountText.isEmpty() ? 0 : Long.parseLong(amountText);
        if (number.isEmpty()) {
            return "Invalid number.";
        } else if (amount <= 0) {
            return "Invalid amount.";
        } else if (ref.isEmpty() || requests.containsKey(ref)) {
            return "Invalid reference " + ref;
        } else if (amount > me.balance) {
            return "Insufficient balance " + me.balance + " for " + amount;
        }
        me.balance -= amount;
        Request r = record(me, code, number, amount, ref);
        r.acceptedAt = System.currentTimeMillis();
        requests.put(ref, r);
        return "Request ACCEPTED " + describe(r) + " balance " + me.balance;
    }

    private String createChild(Account me, String name, String mobile) {
        if (name.isEmpty()) {
            return "Invalid user name.";
        } else if (mobile.length() != 10) {
            return "Invalid mobile " + mobile;
        } else if (accounts.containsKey(mobile)) {
            return "User " + mobile + " already exists.";
        }
        Account child = new Account();
        child.userid = mobile;
        child.authno = mobile;
        child.name = name;
        child.parent = me.userid;
        child.password = String.valueOf(100000 + random.nextInt(900000));
        child.pin = String.valueOf(1000 + random.nextInt(9000));
        accounts.put(mobile, child);
        return "User " + name + " created. userid=" + mobile + " password=" + child.password + " pin=" + child.pin;
    }

    private String transfer(Account me, String mobile, String amountText, String pin, String ref) {
        Account child = childOf(me, mobile);
        long amount = amountText.isEmpty() ? 0 : Long.parseLong(amountText);
        if (!me.pin.equals(pin)) {
            return "Invalid PIN.";
        } else if (child == null) {
            return "No child account " + mobile;
        } else if (amount <= 0) {
            return "Invalid amount.";
        } else if (amount > me.balance) {
            return "Insufficient balance " + me.balance + " for " + amount;
        }
        me.balance -= amount;
        child.balance += amount;
        Request r = record(me, "Transfer", mobile, amount, ref);
        child.purchases.add(r.date.substring(0, 8) + " " + amount + " " + me.userid);
        return "Transferred " + amount + " to " + mobile + " your balance is " + me.balance;
    }

    private Request record(Account me, String kind, String number, long amount, String ref) {
        Request r = new Request();
        r.owner = me;
        r.kind = kind;
        r.number = number;
        r.amount = amount;
        r.ref = ref;
        r.transid = "T" + nextTransid++;
        r.date = new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date());
        me.history.add(r);
        return r;
    }

    private Account childOf(Account me, String mobile) {
        Account child = accounts.get(mobile);
        return child != null && me.userid.equals(child.parent) ? child : null;
    }

    private boolean isPending(Request r) {
        return !r.kind.equals("Transfer") && System.currentTimeMillis() - r.acceptedAt < pendingMillis;
    }

    private String status(Request r) {
        return isPending(r) ? "PENDING" : "SUCCESS";
    }

    private String describe(Request r) {
        return r.date + " " + r.kind + " " + r.number + " Rs." + r.amount + " " + status(r) + " ref=" + r.ref;
    }

    public static void main(String[] args) throws IOException {
        RechargeServer s = new RechargeServer(Integer.parseInt(args[0]), Long.parseLong(args[1]),
                java.util.Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Recharge server stand-in on 127.0.0.1:" + s.port());
    }
}
