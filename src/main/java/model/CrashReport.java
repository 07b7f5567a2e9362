/*
 * Nests the crash report types as static classes. The private constructors of the outer holders
 * leave them as pure namespaces that are never instantiated. ProcessDetails is immutable and made
 * only through its Builder, whose build demands a process name. The pid, importance and
 * default-process flag fall back to 0, 0 and false when not set.
 */
package model;

/**
 * Crash report model types used by the crash reporting code.
 */
public final class CrashReport {
  private CrashReport() {}

  /** The events recorded for one session. */
  public static final class SessionEvents {}

  public static final class Session {
    private Session() {}

    public static final class Event {
      private Event() {}

      public static final class Application {
        private Application() {}

        /** Immutable description of one running process. */
        public static final class ProcessDetails {
          private final String processName;
          private final int pid;
          private final int importance;
          private final boolean defaultProcess;

          /**
           * Private, so build is the only way in and its process name check cannot be skipped.
           */
          private ProcessDetails(
              String processName, int pid, int importance, boolean defaultProcess) {
            this.processName = processName;
            this.pid = pid;
            this.importance = importance;
            this.defaultProcess = defaultProcess;
          }

          public static Builder builder() {
            return new Builder();
          }

          public String getProcessName() {
            return processName;
          }

          public int getPid() {
            return pid;
          }

          public int getImportance() {
            return importance;
          }

          public boolean isDefaultProcess() {
            return defaultProcess;
          }

          /**
           * Setters return the builder for chaining, and each call overwrites the previous value.
           */
          public static final class Builder {
            private String processName;
            private int pid;
            private int importance;
            private boolean defaultProcess;

            private Builder() {}

            public Builder setProcessName(String processName) {
              this.processName = processName;
              return this;
            }

            public Builder setPid(int pid) {
              this.pid = pid;
              return this;
            }

            public Builder setImportance(int importance) {
              this.importance = importance;
              return this;
            }

            public Builder setIsDefaultProcess(boolean defaultProcess) {
              this.defaultProcess = defaultProcess;
              return this;
            }

            public ProcessDetails build() {
              // For example, builder().setPid(42).build() throws here, while adding
              // setProcessName("main") yields pid 42, importance 0 and defaultProcess false.
              if (processName == null) {
                throw new IllegalStateException("Missing required property: processName");
              }
              return new ProcessDetails(processName, pid, importance, defaultProcess);
            }
          }
        }
      }
    }
  }
}
