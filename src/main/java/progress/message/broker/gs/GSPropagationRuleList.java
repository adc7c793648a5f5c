/*
 * Holds the broker's propagation rules in a Hashtable keyed by each rule's number written as a
 * decimal string. When built with a registrar it fills itself from the broker's stored global
 * subscriptions, and new numbers come from a counter that only goes up. Methods that change the
 * table are synchronized, while the lookup methods read it directly. Its serialized form is a
 * count followed by each rule's own form, used both for Java serialization and for dump and load
 * to a file. Queries return the rules for a topic, the "#" rules, or the rules whose node list
 * contains a given node.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.RemoteSubscriptionHolder;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/*
 * The set of propagation rules, keyed by rule number.
 */

public class GSPropagationRuleList extends DebugObject implements Cloneable, Serializable {

    /**
     * Transient, so a list rebuilt by deserialization or loadFromFile has no registrar.
     */
    private transient AgentRegistrar m_reg; // the agent registrar instance

    /**
     * For example, rule 7 is stored under the key "7".
     */
    private Hashtable m_rules = new Hashtable();

    /**
     * Starts at -1 so the first generated number is 0.
     */
    private int m_lastID; // last generated rule number

    /**
     * Leaves the table empty and does not read stored subscriptions.
     */
    GSPropagationRuleList() {
        // for unserialization or testing purpose.
        m_lastID = -1;
    }

    GSPropagationRuleList(AgentRegistrar reg) {
        super(DebugState.GLOBAL_DEBUG_ON ? "GSPropagationRuleList" : null);
        m_lastID = -1;
        m_reg = reg;
        // Each stored subscription becomes a rule with the next generated number, so a fresh
        // broker numbers its rules 0, 1, 2 and so on.
        loadFromDS();
    }

    public Hashtable getRules() {
        return m_rules;
    }

    /**
     * Returns true if this HashTable maps no keys to values.
     * 
     * @return <code>true</code> if this HashTable maps no keys to values;
     *         <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return m_rules.isEmpty();
    }

    public GSPropagationRuleList clone() throws CloneNotSupportedException {
        GSPropagationRuleList list = (GSPropagationRuleList) super.clone();
        list.m_rules = (Hashtable) m_rules.clone();
        return list;
    }

    private void loadFromDS() {

        Vector v = Broker.getBroker().getGlobalSubscriptionsVector();
        if (v != null) {
            Enumeration rules = v.elements();
            while (rules.hasMoreElements()) {

                RemoteSubscriptionHolder holder = (RemoteSubscriptionHolder) rules.nextElement();
                // If the converted node list is null, addRule returns null and that subscription
                // is skipped without a message.
                addRule(holder.getTopic(), GSManager.convertNodes(holder.getNodes()), null);
            }
        }
    }

    synchronized boolean addRule(GSPropagationRule r) {

        if (r.getTopic() == null || "".equals(r.getTopic())) {
            return false;
        }

        int ruleNum = r.getID();
        // A rule with a negative number, or one whose number is already taken, gets a new number.
        // For example, with rules 0 to 2 present and m_lastID 2, a rule numbered 1 becomes rule 3.
        if (ruleNum < 0 || getRule(ruleNum) != null) {

            // we cannot have two rules with exactly the same rule number
            // override it.
            r.setID(genRuleID());
        }
        m_rules.put(Integer.toString(r.getID()), r);
        return true;

    }

    public synchronized GSPropagationRule addRule(String topic, String toNodeList, String fromNodeList) {
        GSPropagationRule r;

        // Rejects a null topic or node list by returning null; otherwise every call uses a newly
        // generated number.
        if (topic == null || toNodeList == null) {
            return null;
        }

        int ruleID = genRuleID();
        r = new GSPropagationRule(ruleID, topic, toNodeList, fromNodeList);
        m_rules.put(Integer.toString(ruleID), r);
        if (DEBUG) {
            debug("[.addRule] \n" + r.toString());
        }
        return r;
    }

    public synchronized boolean deleteRule(GSPropagationRule aRule) {
        return deleteRule(aRule.getTopic(), aRule.getID());
    }

    /**
     * Removes a rule only when both its number and its exact topic match. For example, with rule 5
     * on topic "a.b", deleteRule("x", 5) returns false and keeps rule 5.
     */
    public synchronized boolean deleteRule(String topic, int ruleNumber) {
        GSPropagationRule r;

        if (topic == null) {
            return false;
        }
        String index = Integer.toString(ruleNumber);
        r = (GSPropagationRule) m_rules.get(index);

        if (r != null && r.getTopic().equals(topic)) {
            m_rules.remove(index);
            if (DEBUG) {
                debug("[.deleteRule ] : " + r.toString());
            }
            return true;
        }
        if (DEBUG) {
            debug("[deleteRule failed, can't find rule. topic: ] : " + topic + " [ruleNum] " + ruleNumber);
        }

        return false;
    }

    /**
     * Keeps the rule number but replaces the rule object, so any caller still holding the old
     * object no longer sees it in the table.
     */
    public synchronized boolean updateRule(String topic, int ruleNumber, String toNodeList, String fromNodeList) {
        if (deleteRule(topic, ruleNumber)) {
            GSPropagationRule r = new GSPropagationRule(ruleNumber, topic, toNodeList, fromNodeList);
            m_rules.put(Integer.toString(ruleNumber), r);
            return true;
        }
        return false;
    }

    GSPropagationRule getRule(int ruleNumber) {
        return (GSPropagationRule) (m_rules.get(Integer.toString(ruleNumber)));

    }

    // get the rules for this topic from the hashtable
    public GSPropagationRule[] getRule(String topic) {
        GSPropagationRule[] found;

        if (topic == null) {
            return null;
        }

        GSPropagationRule r;
        Vector matches = new Vector();

        Enumeration rules = m_rules.elements();
        while (rules.hasMoreElements()) {
            r = (GSPropagationRule) rules.nextElement();

            if (r.getTopic().equals(topic)) {
                matches.addElement(r);
            }
        }

        int size = matches.size();
        if (size == 0) {
            return null;
        }

        found = new GSPropagationRule[size];
        for (int i = 0; i < size; i++) {
            found[i] = (GSPropagationRule) matches.elementAt(i);
        }
        return found;
    }

    public synchronized void serialize(DataOutput output) throws IOException {
        Enumeration rules = m_rules.elements();
        // The count is written first so that unserialize knows how many rules to read.
        output.writeInt(m_rules.size());
        while (rules.hasMoreElements()) {
            ((GSPropagationRule) rules.nextElement()).serialize(output);
        }
    }

    /**
     * Replaces the whole table once all of it is read. m_lastID is raised to the highest loaded
     * ID, so a generated ID is never a loaded rule's. A repeated ID later in the stream overwrites
     * the earlier rule.
     */
    public synchronized void unserialize(DataInput input) throws IOException {
        int size;
        int ruleNumber;
        GSPropagationRule rule;

        size = input.readInt();
        Hashtable rules = new Hashtable(size);
        for (int i = 0; i < size; i++) {
            rule = new GSPropagationRule();
            rule.unserialize(input);

            ruleNumber = rule.getID();
            m_lastID = Math.max(m_lastID, ruleNumber);

            rules.put(Integer.toString(ruleNumber), rule);
        }
        m_rules = rules;
    }

    // for serialization
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The Java-serialized form is the same count-then-rules layout that serialize writes.
        serialize(out);
    }

    // for deserialization
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("GSPropagationRuleList");
        }
        unserialize(in);
    }

    public void dump() {
        System.out.println("[GSPropagationRuleList Dump]: \n");
        if (m_rules.isEmpty()) {
            System.out.println("ruels table is empty");
            return;
        }

        Enumeration rules = m_rules.elements();
        while (rules.hasMoreElements()) {
            System.out.println(((GSPropagationRule) rules.nextElement()).toString());
        }

    }

    /**
     * Failures are logged at warning level and not thrown. In debug mode the file is read back
     * into a new list and printed as a check.
     */
    public void dumpToFile(String fileName) {
        System.out.println("[GSPropagationRuleList Dump] to [file]: " + fileName);
        try (FileOutputStream ostream = new FileOutputStream(fileName)) {

            ObjectOutputStream p = new ObjectOutputStream(ostream);
            this.writeObject(p);
            p.flush();
            ostream.close();

            if (DEBUG) {
                GSPropagationRuleList t = new GSPropagationRuleList();
                t.loadFromFile(fileName);
                t.dump();
            }

        } catch (FileNotFoundException e1) {
            SessionConfig.logMessage(e1, SessionConfig.getLevelWarning());
        } catch (IOException e2) {
            SessionConfig.logMessage(e2, SessionConfig.getLevelWarning());
        }

    }

    /**
     * Replaces this list's table with the file contents through unserialize. On failure the error
     * is logged and the table stays as it was unless reading had already finished.
     */
    public void loadFromFile(String fileName) {
        System.out.println("[GSPropagationRuleList Load] from [file]: " + fileName);
        try (FileInputStream istream = new FileInputStream(fileName)) {

            ObjectInputStream p = new ObjectInputStream(istream);
            this.readObject(p);
            istream.close();

        } catch (ClassNotFoundException e1) {
            SessionConfig.logMessage(e1, SessionConfig.getLevelWarning());
        } catch (IOException e2) {
            SessionConfig.logMessage(e2, SessionConfig.getLevelWarning());
        }

    }

    // generate rule #
    int genRuleID() {
        // Pre-increments, so the returned number is one above the last one handed out or loaded.
        // The shown callers reach it only through the synchronized addRule methods.
        return ++m_lastID;
    }

    Vector findWildCardRules() {
        Vector returnRules = new Vector();
        Enumeration rules = m_rules.elements();
        while (rules.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule) rules.nextElement();
            // A loaded or extended node list sets the flag of "#" only as it is parsed.
            r.getToNodeList();
            if (r.isToAllNodes()) {
                returnRules.addElement(r);
            }
        }
        return returnRules;
    }

    // return a vector of GSPropagationRule in which this node appears on the to
    // node list.
    Vector findRulesContain(String node) {
        Vector returnRules = new Vector();
        Enumeration rules = m_rules.elements();
        while (rules.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule) rules.nextElement();
            if (r.isToNodeListContains(node)) {
                returnRules.addElement(r);
            }
        }
        return returnRules;
    }

}
