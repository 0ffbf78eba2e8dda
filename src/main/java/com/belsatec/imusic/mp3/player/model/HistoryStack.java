/*
 * Uses an ArrayList as a last-in-first-out stack whose top is the list's end; pop and peek throw
 * EmptyStackException when it is empty. position is static and so is shared by every HistoryStack,
 * and getDefault returns 0 for a position above zero and -1 otherwise.
 */
package com.belsatec.imusic.mp3.player.model;

import java.util.ArrayList;
import java.util.EmptyStackException;

public class HistoryStack<E> extends ArrayList<E> {

    private static int position = 0;
    private static Integer defaultPositive = 0;
    private static Integer defaultNegative = -1;

    public E push(E item) {
        add(item);
        return item;
    }

    public E pop() {
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        return remove(size() -1);
    }

    public E peek() {
        if(isEmpty())
            throw new EmptyStackException();
        return get(size() - 1);
    }

    public static void setPosition(int position) {
        HistoryStack.position = position;
    }

    public static int getPosition() {
        return position;
    }

    public static <E>E getDefault(int position) {
        return (E) (position > 0? defaultPositive : defaultNegative);
    }

}
