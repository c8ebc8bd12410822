/*
 * Callback interface whose single method receives an Animation result.
 */
package unnamed;

public interface ResultListener
{
	void onResult(final Animation res);
}
