// Host stand-in: the WebDAV component's file reference, the base of a component's own reference class.
package webdavcomponent;

/** A resource that a WebDAV request names; the component's subclass does all the work. */
public class WebdavFileReference
{
}
