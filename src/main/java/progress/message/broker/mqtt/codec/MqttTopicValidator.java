package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttException;

/**
 * Validates the topic names according to the MQTT rules
 *
 */
public class MqttTopicValidator {

    /**
     * Topic separator symbol
     */
    public static final String TOPIC_LEVEL_SEPARATOR = "/";

    /**
     * Multi-level wildcard symbol
     */
    public static final String MULTI_LEVEL_WILDCARD = "#";

    /**
     * Single-level wildcard symbol
     */
    public static final String SINGLE_LEVEL_WILDCARD = "+";
    
    /**
     * A topic containing # must end with this suffix, e.g. "a/b/#".
     */
    public static final String MULTI_LEVEL_WILDCARD_PATTERN = TOPIC_LEVEL_SEPARATOR + MULTI_LEVEL_WILDCARD;

    /**
     * Minimal topic name len
     */
    private static final int TOPIC_MIN_LEN = 1;
    
    /**
     * Maximum topic name len
     */
    private static final int TOPIC_MAX_LEN = 65536;
    
    /**
     * Sentinel for the neighbour before the first and after the last character, so a + at either
     * edge counts as bounded.
     */
    private static final char NUL = (char) 0x00;

    /**
     * Validates conformity of the topic name to the MQTT rules
     *
     * @param topic the topic name to validate
     * @param wildcardsAllowed defines whether wildcards are allowed in the topic name
     */
    public static void validate(String topic, boolean wildcardsAllowed) {
        // Length is counted in UTF-16 chars, not encoded bytes; a null topic throws
        // NullPointerException here.
        int topicLen = topic.length();
        if (topicLen < TOPIC_MIN_LEN || topicLen > TOPIC_MAX_LEN) {
        	throw new MqttException(String.format("Invalid topic length, should be in range[%d, %d]!", TOPIC_MIN_LEN, TOPIC_MAX_LEN));
        }
        if (wildcardsAllowed) {
            if (MULTI_LEVEL_WILDCARD.equals(topic)
                    || SINGLE_LEVEL_WILDCARD.equals(topic)) {
                // exactly one # or one + - this case is valid
                return;
            }

            // Rejects "a#" and "a/#/b", while "a/#" passes.
            if (topic.contains(MULTI_LEVEL_WILDCARD)) {
                // check if # is the last symbol preceded by a separator character /
                if (!topic.endsWith(MULTI_LEVEL_WILDCARD_PATTERN)) {
                	throw new MqttException(String.format("Invalid usage of multi-level wildcard in topic string = %s", topic));
                }
            }

            if (topic.indexOf(MULTI_LEVEL_WILDCARD) >= 0) {
                // A topic like "a/#/#" ends with /# yet holds two #, which is caught here.
                if (topic.indexOf(MULTI_LEVEL_WILDCARD) != topic.lastIndexOf(MULTI_LEVEL_WILDCARD)) {
                	throw new MqttException(String.format("Invalid usage of multi-level wildcard in topic string = %s", topic));
                }
            }
            
            validateSingleLevelWildcard(topic);

        } else {

            // Publish topics reject both wildcards anywhere, even inside a level.
            if (topic.contains(SINGLE_LEVEL_WILDCARD)
                    || topic.contains(MULTI_LEVEL_WILDCARD)) {
                // the topic name of a PUBLISH packet MUST NOT contain wildcard characters
            	throw new MqttException(String.format("The topic name MUST NOT contain any wildcard characters (#+) = %s", topic));
            }
        }

    }

    /**
     * Each + must fill a whole level, so both neighbours must be / or a topic edge. "a/+/b" and
     * "+/a" pass, while "a+/b" and "a/+b" fail.
     */
    private static void validateSingleLevelWildcard(final String topic) {
        char[] chArray = SINGLE_LEVEL_WILDCARD.toCharArray();
        char singleLevelWildcardChar = chArray[0];
        chArray = TOPIC_LEVEL_SEPARATOR.toCharArray();
        char topicLevelSeparatorChar = chArray[0];
        
        chArray = topic.toCharArray();
        int len = chArray.length;
        for (int i = 0; i < len; ++i) {
            final char prev = (i - 1 >= 0) ? chArray[i - 1] : NUL;
            final char next = (i + 1 < len) ? chArray[i + 1] : NUL;
            if (chArray[i] == singleLevelWildcardChar 
                    && ((prev != topicLevelSeparatorChar && prev != NUL)
                    || (next != topicLevelSeparatorChar && next != NUL))) {
                	throw new MqttException(String.format("Invalid usage of single-level wildcard in topic string = %s", topic));
            }
        }
    }
}
