/*
 * Matches a String child against a SQL LIKE pattern, or its NOT form, by translating the pattern
 * into a java.util.regex expression on each evaluation. Child 0 gives the value, child 1 the
 * pattern and an optional child 2 the escape Character. The whole value must match, since
 * Matcher.matches is used.
 */
package progress.message.broker.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import progress.message.msg.IMgram;

public class LikePredicate extends SimpleNode {
    boolean not = false;
    
    public LikePredicate(int id) {
        super(id);
    }

    public LikePredicate(Selector parent, int id) {
        super(parent,id);
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "not like " : "like ");
    }

    public Object eval(IMgram mgram) throws EvalException {
        
        Object identifier = ((SimpleNode)children[0]).eval(mgram);
        // A null value returns null before the pattern is read, so no translation happens.
        if (identifier==null) return null;
        String pattern = (String)((SimpleNode)children[1]).eval(mgram);  
        
        Character escape = null;
        
        if (children.length>2) 
            escape = (Character)((SimpleNode)children[2]).eval(mgram);  
        
        // translate from SQL to regex
        
        StringBuffer stringBuffer = new StringBuffer();
        for (int i=0; i<pattern.length(); i++) {
            switch (pattern.charAt(i)) {
                // Percent becomes .* and underscore becomes a single dot, so a%b_ turns into a.*b.
                // and matches axxbz.
                case '%':
                    stringBuffer.append('.');
                    stringBuffer.append('*');
                    break;
                case '_':
                    stringBuffer.append('.');
                    break;
                default:
                    // An escape character before % or _ is skipped, so the wildcard is copied as a
                    // literal: with escape ! the pattern 50!% becomes 50% and matches only 50%. An
                    // escape before any other character stays in the output.
                    if ( (escape != null) && (pattern.charAt(i) == escape.charValue()) && (i+1 < pattern.length()) ) {
                        if ( (pattern.charAt(i+1)=='%') || (pattern.charAt(i+1)=='_') ) 
                          i++;
                    }
                    // literal characters must not act as regex metacharacters
                    if ("\\.[]{}()*+?^$|".indexOf(pattern.charAt(i)) >= 0)
                        stringBuffer.append('\\');
                    stringBuffer.append(pattern.charAt(i));
                    break;
            }
        }
        
        Pattern pat = null;
        try {
          pat = Pattern.compile(new String(stringBuffer));
        }
        catch (PatternSyntaxException patE) {
          throw new EvalException("Illegal value for pattern in LIKE predicate: " + stringBuffer);
        }
          
        // The type check comes after compiling, so a bad pattern is reported before a non-String
        // value.
        if (!(identifier instanceof String)) {
          throw new IllegalArgumentException("Illegal value in LIKE predicate: " + identifier);
        }
        Matcher matcher = pat.matcher((CharSequence)identifier);
        
        if (not) {
            return new Boolean(!matcher.matches());
        }
        else {
            return new Boolean(matcher.matches());
        }
    }
}
