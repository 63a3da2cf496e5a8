import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.my.blockchain.client.Connection;

import java.util.Arrays;
import java.util.List;

/**
 * Example: Example clientId guideIP transaction... connects, sends the transactions in one send,
 * then reads the new block back by height and by hash.
 */
public class Example {

    public static void main(String[] args) throws Exception {

        // args[0] is the client id and args[1] the guide IP; with fewer than two arguments this
        // throws ArrayIndexOutOfBoundsException.
        Connection connection = new Connection(args[0], args[1]);

        // Each argument after the first two is one transaction; an empty list is still sent.
        List<String> trans = Arrays.asList(args).subList(2, args.length);
        String rep = connection.send(trans, System.currentTimeMillis());
        System.out.println("send: " + rep);

        // The send reply carries the new block's height and hash, used to read the block back both
        // ways.
        JSONObject obj = JSON.parseObject(rep);
        System.out.println("getBlock(height): " + connection.getBlock(obj.getLongValue("height")));
        System.out.println("getBlock(hash): " + connection.getBlock(obj.getString("hash")));

    }

}
