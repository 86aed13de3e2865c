// Stand-in for a name no served jar holds: the permission check of the served ContextCompat.
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
