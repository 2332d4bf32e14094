/*
 * Connects the shared RadioVoiceBridge to the voice chat plugin's microphone packet events.
 * tryRegister is synchronized and may be called repeatedly. Static flags make each message log
 * once and stop a completed step from running twice, while a failed step leaves its flag clear so
 * a later call retries it. Two routes are tried on each call: a dynamic proxy of the API plugin
 * interface registered with the service, and direct insertion of the bridge into the voice chat
 * plugin manager's private events map. The proxy's callbacks hand the server API to the bridge and
 * register the bridge for events.
 */
package com.dravonix.genesisradiovoice.voice;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;

public final class VoicechatBukkitHook {

  /**
   * One instance serves both routes, so the contains check and both registrations refer to the
   * same object.
   */
  private static final RadioVoiceBridge BRIDGE = new RadioVoiceBridge();

  private static boolean serviceRegistered;
  private static boolean eventConsumerInstalled;
  private static boolean missingLogged;
  private static boolean detectedLogged;
  private static boolean startingLogged;

  private VoicechatBukkitHook() {}

  public static synchronized void tryRegister() {
    GenesisRadioVoice voice = GenesisRadioVoice.instance();
    // Does nothing until the plugin instance exists; a missing voicechat.enabled key counts as
    // enabled.
    if (voice == null || !voice.config().bool("voicechat.enabled", true)) {
      return;
    }
    if (!startingLogged) {
      startingLogged = true;
      GenesisRadioVoice.LOGGER.info("Iniciando integracion con voicechat-bukkit 2.6.17...");
    }
    // Detection runs again on every call, so a voice chat plugin that appears later is still
    // picked up.
    Optional<VoicechatBukkitDetector.Detection> detected = VoicechatBukkitDetector.detect(voice.config());
    if (detected.isEmpty()) {
      if (!missingLogged) {
        missingLogged = true;
        GenesisRadioVoice.LOGGER.warning("Simple Voice Chat Bukkit no detectado. Integracion de voz desactivada.");
        GenesisRadioVoice.LOGGER.warning("voicechat-bukkit no detectado. El servidor continuara sin voz por radio.");
      }
      return;
    }
    VoicechatBukkitDetector.Detection detection = detected.get();
    if (!detectedLogged) {
      detectedLogged = true;
      GenesisRadioVoice.LOGGER.info("voicechat-bukkit detectado correctamente: " + detection.pluginName() + " " + detection.version());
    }
    // Both steps catch their own errors, so a failure in the first does not stop the second.
    registerServicePlugin(detection);
    installDirectEventConsumer(detection);
  }

  private static void registerServicePlugin(VoicechatBukkitDetector.Detection detection) {
    // With no service there is nothing to register against; the flag stays false so a later call
    // can retry.
    if (serviceRegistered || detection.service() == null) {
      return;
    }
    try {
      // The proxy is defined in the voice chat loader and implements that loader's interface, so
      // registerPlugin, looked up with that exact parameter type, accepts it.
      Object proxy = Proxy.newProxyInstance(
          detection.classLoader(),
          new Class<?>[] {detection.voicechatPluginClass()},
          new VoicechatPluginInvocationHandler(detection.classLoader()));
      detection.serviceClass()
          .getMethod("registerPlugin", detection.voicechatPluginClass())
          .invoke(detection.service(), proxy);
      // Set only after registerPlugin returns normally.
      serviceRegistered = true;
    } catch (ReflectiveOperationException | RuntimeException error) {
      log("No se pudo registrar plugin API en voicechat-bukkit", error);
    }
  }

  /**
   * Works without the API callback by editing the plugin manager singleton's private events field,
   * a map from event class to listener list.
   */
  private static void installDirectEventConsumer(VoicechatBukkitDetector.Detection detection) {
    if (eventConsumerInstalled) {
      return;
    }
    try {
      Class<?> managerClass =
          Class.forName("de.maxhenkel.voicechat.plugins.PluginManager", false, detection.classLoader());
      Object manager = managerClass.getMethod("instance").invoke(null);
      Field eventsField = managerClass.getDeclaredField("events");
      eventsField.setAccessible(true);
      Object value = eventsField.get(manager);
      // A null or non-Map field returns without setting the flag, so the next tryRegister tries
      // again.
      if (!(value instanceof Map<?, ?>)) {
        return;
      }
      @SuppressWarnings("unchecked")
      Map<Object, List<Object>> events = (Map<Object, List<Object>>) value;
      Class<?> eventClass =
          Class.forName("de.maxhenkel.voicechat.api.events.MicrophonePacketEvent", false, detection.classLoader());
      // Creates the listener list when the event class has none yet; the contains check keeps the
      // bridge from being added twice.
      List<Object> listeners = events.computeIfAbsent(eventClass, ignored -> new ArrayList<>());
      if (!listeners.contains(BRIDGE)) {
        listeners.add(BRIDGE);
      }
      eventConsumerInstalled = true;
    } catch (ReflectiveOperationException | RuntimeException error) {
      log("No se pudo instalar listener directo de voicechat-bukkit", error);
    }
  }

  /**
   * Runs from the proxy's registerEvents callback. It registers the bridge as the Consumer for
   * microphone packet events through registerEvent(Class, Consumer, int), with 100 as the int
   * argument.
   */
  private static void registerEvents(Object eventRegistration, ClassLoader classLoader) {
    try {
      Class<?> registrationClass =
          Class.forName("de.maxhenkel.voicechat.api.events.EventRegistration", false, classLoader);
      Class<?> eventClass =
          Class.forName("de.maxhenkel.voicechat.api.events.MicrophonePacketEvent", false, classLoader);
      registrationClass
          .getMethod("registerEvent", Class.class, Consumer.class, int.class)
          .invoke(eventRegistration, eventClass, BRIDGE, 100);
      eventConsumerInstalled = true;
    } catch (ReflectiveOperationException | RuntimeException error) {
      log("No se pudo registrar MicrophonePacketEvent en voicechat-bukkit", error);
    }
  }

  /**
   * Logs the full stack trace only when any of the three debug keys is true. Otherwise, and
   * whenever there is no plugin instance, it logs a single line with the exception's simple name
   * and message.
   */
  private static void log(String message, Exception error) {
    GenesisRadioVoice voice = GenesisRadioVoice.instance();
    boolean debug = voice != null
        && (voice.config().bool("debug", false)
            || voice.config().bool("settings.debug", false)
            || voice.config().bool("general.debug", false));
    if (debug) {
      GenesisRadioVoice.LOGGER.log(Level.WARNING, message, error);
    } else {
      GenesisRadioVoice.LOGGER.warning(message + ": " + error.getClass().getSimpleName()
          + " - " + error.getMessage());
    }
  }

  /**
   * Dispatches on method name only, ignoring parameter types.
   */
  private static final class VoicechatPluginInvocationHandler implements InvocationHandler {

    private final ClassLoader voicechatLoader;

    private VoicechatPluginInvocationHandler(ClassLoader voicechatLoader) {
      this.voicechatLoader = voicechatLoader;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      String name = method.getName();
      if ("getPluginId".equals(name)) {
        return "genesisradiovoice";
      }
      if ("initialize".equals(name)) {
        // The first argument of initialize is passed to the bridge as the server API; a call
        // without arguments is ignored.
        if (args != null && args.length > 0) {
          BRIDGE.setServerApi(args[0]);
        }
        return null;
      }
      if ("registerEvents".equals(name)) {
        if (args != null && args.length > 0) {
          registerEvents(args[0], voicechatLoader);
        }
        return null;
      }
      if ("toString".equals(name)) {
        return "GenesisRadioVoice voicechat-bukkit bridge";
      }
      if ("hashCode".equals(name)) {
        // Object methods are answered by identity, so the proxy equals only itself and hashes like
        // a distinct object.
        return System.identityHashCode(proxy);
      }
      if ("equals".equals(name)) {
        return args != null && args.length == 1 && proxy == args[0];
      }
      // Any other interface method gets null.
      return null;
    }
  }
}
