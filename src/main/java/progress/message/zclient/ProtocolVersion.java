/*
 * Holds protocol and build constants; versionString is built once at class load from the major and
 * minor numbers, giving "3.0".
 */
package progress.message.zclient;

final class ProtocolVersion
{
  final static byte headerLength = 22;
  final static short majorVersion = 3;
  final static byte minorVersion = 0;
  final static int buildRevision = 405;
  static String versionString =
       new StringBuffer().append(majorVersion).append(".").append(minorVersion).toString();

  final static int buildNumber = 2000501;

  final static int patchLevel = 0;
}
