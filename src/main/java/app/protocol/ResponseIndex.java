/*
 * Node that can find the response Message belonging to a given session.
 */
package app.protocol;

public interface ResponseIndex extends Node {
    Message findResponse(d6.c_2 session);

    @Override
    Message getResponse();
}
