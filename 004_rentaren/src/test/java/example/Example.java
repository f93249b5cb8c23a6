package example;

import com.alibaba.fastjson.JSONObject;
import com.rentaren.lock.LockInterfaceInvoke;

/**
 * Does the host's part: hands the driver its JSON and prints the result. The lock server stand-in
 * (stubs/) must be running. Arguments: server host:port, hotelid, userid, pass, lock uuid, room.
 */
public class Example {
    public static void main(String[] args) {
        String[] a = args.length == 6 ? args : new String[] {"127.0.0.1:8090", "H001", "frontdesk", "secret", "LOCK-0001", "101"};
        JSONObject params = new JSONObject(true);
        params.put("lockParam9", "http://" + a[0] + "/token");
        params.put("lockParam8", "ws://" + a[0] + "/ws");
        params.put("lockParam10", a[1]);
        params.put("lockParam11", a[2]);
        params.put("lockParam12", a[3]);
        params.put("lockCode", a[4]);
        params.put("lockParam7", a[5]);
        System.out.println(new LockInterfaceInvoke().OpenLock(params.toJSONString()));
    }
}
