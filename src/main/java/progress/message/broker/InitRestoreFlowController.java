package progress.message.broker;

/**
 * Paces the restores of stored messages that the broker's start sets off;
 * the start sets off none here, each restore waiting for its client.
 */
public final class InitRestoreFlowController
{
}
