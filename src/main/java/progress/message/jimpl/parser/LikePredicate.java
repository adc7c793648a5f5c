/*
 * Matches a string value against a LIKE pattern by turning the pattern into a java.util.regex
 * expression and requiring the whole string to match. A null value gives null. Otherwise the
 * pattern and the optional escape child are evaluated, translated, compiled and matched on every
 * call.
 */
package progress.message.jimpl.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.JMSExceptionUtil;

// StringID [NOT] LIKE s [ESCAPE c]
// [ResultToOut](children[0] [NOT]LIKE children[1] [ESCAPE children[2]]);
public class LikePredicate extends SimpleNode {
  boolean not = false;

  public LikePredicate(int id) {
    super(id);
  }

  public LikePredicate(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "not like " : "like ");
  }

  public Object eval(Message m) throws JMSException {
    Object identifier = ((SimpleNode)children[0]).eval(m);
    if (identifier == null) {
      return null;
    }

    String pattern = (String)((SimpleNode)children[1]).eval(m);

    Character escape = null;
    if (children.length > 2) {
      escape = (Character)((SimpleNode)children[2]).eval(m);
    }

    StringBuffer sbuf = new StringBuffer();

    // _ becomes . and % becomes .*, so "a_c%" turns into "a.c.*" and matches "abcde".
    for(int i=0; i < pattern.length(); i++) {
      switch(pattern.charAt(i)) {
        case '_':
          sbuf.append('.');
          break;
        case '%':
          sbuf.append('.');
          sbuf.append('*');
          break;
        default:
          // An escape character right before % or _ is dropped, and that next character is copied
          // as a literal: with escape '!', "10!%" becomes "10%". An escape before any other
          // character is kept as itself.
          if (escape != null && pattern.charAt(i) == escape.charValue() && i+1 < pattern.length() &&
              ( (pattern.charAt(i+1) == '%') || (pattern.charAt(i+1) == '_')) ) {
            i++;
          }
          // literal characters must not act as regex metacharacters
          if ("\\.[]{}()*+?^$|".indexOf(pattern.charAt(i)) >= 0) {
            sbuf.append('\\');
          }
          sbuf.append(pattern.charAt(i));
      }
    }

    Pattern pat = null;
    try {
      pat = Pattern.compile(new String(sbuf));
    }
    catch (PatternSyntaxException patE) {
      throw JMSExceptionUtil.createJMSException("Illegal pattern in LIKE predicate: " + sbuf, patE);
    }
    // The value's type is checked only after the pattern compiles, so a bad pattern is reported
    // first.
    if ( !(identifier instanceof String) ) {
      throw new IllegalArgumentException("Illegal value in LIKE predicate: " + identifier);
    }
    Matcher matcher = pat.matcher((String)identifier);

    if (not) {
      return new Boolean(!matcher.matches());
    }
    else {
      return new Boolean(matcher.matches());
    }
  }
}
