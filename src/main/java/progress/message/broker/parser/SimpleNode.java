/*
 * Holds the parent link, the child array, the node id and the owning Selector, which the jjt
 * tree-building callbacks fill in; subclasses supply eval and read their children by index.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Base of the selector tree nodes that Selector builds. Each node evaluates itself against a
 * broker message; null stands for the SQL unknown value.
 */
public abstract class SimpleNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;
    protected Selector parser;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(Selector p, int i) {
        this(i);
        parser = p;
    }

    public void jjtOpen() { }

    public void jjtClose() { }

    public void jjtSetParent(Node n) { parent = n; }

    public Node jjtGetParent() { return parent; }

    /**
     * The array grows to exactly i+1 slots: adding child 2 to an empty node gives length 3 with
     * slots 0 and 1 null, and jjtGetNumChildren then reports 3.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null)
            children = new Node[i + 1];
        else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) { return children[i]; }

    public int jjtGetNumChildren() { return (children == null) ? 0 : children.length; }

    public int getId() { return id; }

    public String toString() {
        // The id indexes SelectorTreeConstants.jjtNodeName, so an id outside that table throws
        // ArrayIndexOutOfBoundsException.
        return SelectorTreeConstants.jjtNodeName[id];
    }

    public abstract Object eval(IMgram mgram) throws EvalException;
}
