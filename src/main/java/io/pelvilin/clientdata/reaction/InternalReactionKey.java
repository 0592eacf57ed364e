package io.pelvilin.clientdata.reaction;

/**
 * A stored reaction's row id and entity key.
 */
public record InternalReactionKey(Integer id, ReactionKey reactionKey) {
}
