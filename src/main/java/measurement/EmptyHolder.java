/*
 * Package-private class with no fields and no behavior beyond its empty constructor.
 */
package measurement;

final class EmptyHolder
{

    EmptyHolder()
    {
    }

}
