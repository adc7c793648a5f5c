package examples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Properties;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.MFDurableOperationException;
import com.bradetec.mq.components.BrokerComponent;

/**
 * An example of the management console's part: it loads the broker
 * component in this JVM from a settings file, as the container does, and
 * then makes the console's calls on it for each command it reads, printing
 * what comes back:
 *
 * users [PREFIX]                the users with durable subscriptions
 * list [USER]                   a user's durable subscriptions, with their message counts and sizes
 * browse USER CLIENT NAME [MAX] the messages of one (no client may hold it): ids, priorities, sizes
 * get USER CLIENT NAME ID       the message of that id, as the client library's codec writes it
 * search USER CLIENT NAME ID    its header
 * remove USER CLIENT NAME ID    removes it
 * trim USER CLIENT NAME DATE    removes its messages up to DATE (2030-01-31T12:00:00Z, or ms since the epoch)
 * delete USER CLIENT NAME       deletes the durable subscription
 *
 * USER - stands for the user of the clients that connect without one.
 * It stops the broker when its input ends.
 *
 * Usage: Durables settingsFile
 */
public class Durables
{
    private static final String COMMANDS = "Commands: users [PREFIX], list [USER], browse USER CLIENT NAME [MAX], get|search|remove USER CLIENT NAME ID, "
                                           + "trim USER CLIENT NAME DATE, delete USER CLIENT NAME";

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("Usage: Durables settingsFile");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            settings.load(in);
        }
        BrokerComponent broker = new BrokerComponent();
        broker.init(Launcher.createContext(settings));
        broker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] words = line.trim().split("\\s+");
            try
            {
                if (words[0].length() > 0)
                    run(broker, words);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                System.out.println(COMMANDS);
            }
            catch (Exception e)
            {
                System.out.println("Failed: " + e + (e instanceof MFDurableOperationException
                    ? " (code " + ((MFDurableOperationException) e).getErrorCode() + ")" : "") + (e.getCause() != null ? ": " + e.getCause() : ""));
            }
        }
        broker.stop();
        System.exit(0);
    }

    private static void run(BrokerComponent broker, String[] w) throws Exception
    {
        String user = w.length > 1 && !w[1].equals("-") ? w[1] : "";
        if (w[0].equals("users"))
        {
            for (Object name : broker.getUsersWithDurableSubscriptions(w.length > 1 ? w[1] : null))
                System.out.println(((String) name).length() == 0 ? "-" : name);
        }
        else if (w[0].equals("list"))
        {
            for (Object o : broker.getDurableSubscriptions(user))
            {
                IDurableSubscriptionData dsd = (IDurableSubscriptionData) o;
                System.out.println("client " + dsd.getClientID() + " name " + dsd.getSubscriptionName() + " topic " + dsd.getTopic() + ": "
                                   + dsd.getMessageCount() + " messages, " + dsd.getMessageSize() + " bytes");
            }
        }
        else if (w[0].equals("browse") || w[0].equals("trim"))
        {
            IBrowseToken browser = broker.createDurableBrowseToken(user, w[2], w[3], Boolean.FALSE, Boolean.TRUE);
            try
            {
                if (w[0].equals("trim"))
                {
                    broker.trimMessages(browser, w[4].matches("\\d+") ? Long.parseLong(w[4]) : Instant.parse(w[4]).toEpochMilli());
                    System.out.println("Trimmed");
                    return;
                }
                ArrayList headers = broker.getBrowseMessages(browser, w.length > 4 ? Integer.parseInt(w[4]) : 100);
                for (Object o : headers)
                    print((IMessageHeader) o);
                System.out.println(headers.size() + " messages");
            }
            finally
            {
                broker.closeBrowser(browser);
            }
        }
        else if (w[0].equals("get") || w[0].equals("search") || w[0].equals("remove"))
        {
            IMessageHeaderToken message = broker.createDurableMessageHeaderToken(user, w[2], w[3], Boolean.FALSE, w[4]);
            if (w[0].equals("get"))
            {
                byte[] bytes = broker.getMessage(message).getBytes();
                System.out.println(bytes.length + " bytes: " + new String(bytes, "ISO-8859-1").replaceAll("[^\\x20-\\x7e]", "."));
            }
            else if (w[0].equals("search"))
                print(broker.searchMessage(message));
            else
            {
                broker.removeMessage(message);
                System.out.println("Removed");
            }
        }
        else if (w[0].equals("delete"))
        {
            ArrayList<Object> named = new ArrayList<Object>();
            for (Object o : broker.getDurableSubscriptions(user))
                if (((IDurableSubscriptionData) o).getClientID().equals(w[2]) && ((IDurableSubscriptionData) o).getSubscriptionName().equals(w[3]))
                    named.add(o);
            broker.deleteDurableSubscriptions(user, named);
            System.out.println("Deleted " + named.size());
        }
        else
            System.out.println(COMMANDS);
    }

    private static void print(IMessageHeader header)
    {
        System.out.println(header == null ? "No such message"
                           : "id " + header.getJMSMessageID() + " priority " + header.getPriority() + " size " + header.getSize());
    }
}
